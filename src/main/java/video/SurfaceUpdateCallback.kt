package video

import cameraimpl.SessionConfigBuilder
import concurrent.FutureCompleter
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Completes a stream update when a capture tagged with the completer's hash code completes, then
 * removes itself from [builder]; [done] makes sure this happens once.
 */
class SurfaceUpdateCallback(
    private val done: AtomicBoolean,
    private val completer: FutureCompleter,
    private val builder: SessionConfigBuilder,
) {
    fun onCaptureCompleted(tag: Any?) {
        // Any other tag is ignored, for example -1. compareAndSet lets only the first matching
        // capture complete the update.
        if (tag == completer.hashCode() && done.compareAndSet(false, true)) {
            completer.set(null)
            // Removes itself so that no later capture reaches it.
            builder.captureBuilder.removeCameraCaptureCallback(this)
        }
    }
}
