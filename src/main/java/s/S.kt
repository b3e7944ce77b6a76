// s.CameraSession stands in for the camera capture session: it keeps state, no hardware.
package s

import android.media.Image
import app.camera.CaptureFailure
import app.camera.PendingCaptureRequest
import java.util.concurrent.Executor

/** An image capture: hands images and failures of its [pendingRequest] to its creator. */
class ImageCapture(private val onImage: (Image) -> Unit, private val onFailure: (CaptureFailure) -> Unit) {
    @Volatile
    var pendingRequest: PendingCaptureRequest? = null

    /**
     * onImage runs on the calling thread.
     */
    fun deliverImage(image: Image) = onImage(image)

    /**
     * onFailure runs on the calling thread.
     */
    fun deliverFailure(failure: CaptureFailure) = onFailure(failure)
}

/** A camera capture session: applies its [pendingConfig] on [executor]. */
class CameraSession(val executor: Executor) {
    /**
     * Volatile because it is set on one thread and copied into sessionConfig on executor by X.b_2.
     */
    @Volatile
    var pendingConfig: Any? = null

    @Volatile
    var sessionConfig: Any? = null
}
