// CaptureSession here stands in for the camera device: it keeps state, no hardware.
package camera2

import android.view.Window
import futureutil.FutureSupport
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import listenable.AsyncResult

/** A capture session while it opens; its toString names it in the log. */
class CaptureSessionBase

class CaptureSession {
    /**
     * A new session starts as OPENED.
     */
    var state = State.OPENED

    /**
     * close does not release the session; only release reaches RELEASED.
     */
    fun close() {
        state = State.CLOSED
    }

    fun release(): AsyncResult {
        state = State.RELEASED
        // Returns a future that is already done, because release finishes at once.
        return FutureSupport.immediateFuture(null)
    }

    enum class State { OPENED, CLOSED, RELEASED }
}

/** The screen flash of a capture: brightens [window], and caps its waits on [scheduler]. */
class FlashCaptureTask(val scheduler: ScheduledExecutorService, val window: Window)

/** Keeps the metering points of the last focus and metering; works on [executor]. */
class FocusController(val executor: Executor) {
    /**
     * Empty until a focus action is applied.
     */
    var points: List<android.graphics.PointF> = emptyList()
}

/** Run by executeSafely when the processor takes no more work; kind 0 leaves the future to its owner. */
class SimpleTask(private val kind: Int) : Runnable {
    /**
     * Does nothing, so the future stays pending for its owner to settle.
     */
    override fun run() {}
}
