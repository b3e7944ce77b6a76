package z

import E.CameraInfo
import android.view.Display

/**
 * cause may be null.
 */
class ImageCaptureException(message: String, cause: Throwable?) : Exception(message, cause)

/** A metering point at ([x], [y]) on [display] for the camera [cameraInfo]. */
class MeteringPoint(val display: Display, val cameraInfo: CameraInfo, val x: Float, val y: Float)
