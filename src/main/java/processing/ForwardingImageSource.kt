package processing

import android.media.ImageReader
import cameraimpl.ImageSource

/** Gives the images of an [ImageReader]. */
class ForwardingImageSource(private val reader: ImageReader) : ImageSource {
    /**
     * Returns null when the reader holds no image. Older images are dropped.
     */
    override fun acquireLatestImage() = reader.acquireLatestImage()
}
