package app.camera

import concurrent.FutureCompleter
import z.ImageCaptureException

/** The camera repository: its deinit completes [deinitCompleter], set under [lock]. */
class CameraRepository {
    val lock = Any()
    /**
     * Stays null until assigned; deinit then completes nothing.
     */
    var deinitCompleter: FutureCompleter? = null

    fun deinit() {
        // Completes under lock, so it cannot interleave with other work that holds lock.
        synchronized(lock) {
            deinitCompleter?.set(null)
        }
    }
}

/** Kind 11 completes [completer] with the value of [fetcher], or fails it. */
class FetchTask(private val kind: Int, private val fetcher: u1.Fetcher, private val completer: FutureCompleter) : Runnable {
    override fun run() {
        try {
            completer.set(fetcher.fetch())
        } catch (e: Exception) {
            // Any exception from the loader fails the future instead of escaping run.
            completer.setException(e)
        }
    }
}

/** A capture request in flight, by its [id]. */
class PendingCaptureRequest(val id: Int)

/** The failure of the request [requestId]. */
class CaptureFailure(val requestId: Int, val error: ImageCaptureException)
