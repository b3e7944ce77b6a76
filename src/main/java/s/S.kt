// s.m_2 stands in for the camera capture session: it keeps state, no hardware.
package s

import android.media.Image
import app.camera.e
import app.camera.v_2
import java.util.concurrent.Executor

/** An image capture: hands images and failures of its request [h_2] to its creator. */
class u0_2(private val onImage: (Image) -> Unit, private val onFailure: (e) -> Unit) {
    @Volatile
    var h_2: v_2? = null

    fun k(image: Image) = onImage(image)

    fun m(failure: e) = onFailure(failure)
}

/** A camera capture session: applies its [pendingConfig] on [c]. */
class m_2(val c: Executor) {
    @Volatile
    var pendingConfig: Any? = null

    @Volatile
    var sessionConfig: Any? = null
}
