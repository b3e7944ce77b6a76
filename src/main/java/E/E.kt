package E

import cameraimpl.ImageAvailableListener
import cameraimpl.ImageSource

typealias j0_2 = ImageSource

/** An [ImageAvailableListener] that takes each source in [d]. */
interface i0_2 : ImageAvailableListener {
    fun d(imageReader: j0_2)

    override fun forward(source: ImageSource) = d(source)
}

/** Information about one camera, kept by the instance manager. */
class E_2
