/*
 * Hands out one cached thread pool, the same on every call.
 */
package j2

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object BackgroundExecutors {
    private val background = Executors.newCachedThreadPool()

    /** The shared background executor. */
    @JvmStatic
    fun shared(): Executor = background
}
