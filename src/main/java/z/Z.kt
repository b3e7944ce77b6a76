package z

import E.E_2
import android.view.Display

class Z_2(message: String, cause: Throwable?) : Exception(message, cause)

/** A metering point at ([x], [y]) on [display] for the camera [cameraInfo]. */
class z_2(val display: Display, val cameraInfo: E_2, val x: Float, val y: Float)
