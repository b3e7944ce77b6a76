/*
 * Checks renderer preconditions and names its shader inputs; a failed check throws
 * IllegalStateException.
 */
package gl

import java.util.concurrent.atomic.AtomicBoolean

enum class ShaderInput { DEFAULT, YUV }

object GlChecks {
    @JvmStatic
    fun checkInitialized(flag: AtomicBoolean, expected: Boolean) {
        // The message says which way the flag is off.
        check(flag.get() == expected) { if (expected) "GlRenderer is not initialized" else "GlRenderer is already initialized" }
    }

    @JvmStatic
    fun checkGlThread(thread: Thread) {
        check(Thread.currentThread() === thread) { "Not in the GL thread" }
    }
}
