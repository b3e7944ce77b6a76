// ResourceHandle here stands in for a camera device resource: it keeps state, no hardware.
package cameraimpl

import android.media.Image
import java.util.concurrent.CopyOnWriteArrayList
import video.SurfaceUpdateCallback

/** A surface whose creation is deferred until the session opens. */
class DeferredSurface

/** Tells that [surface] closed before the session could use it. */
class ClosedSurfaceException(message: String, val surface: DeferredSurface?) : Exception(message)

/** Gives the latest image a reader holds. */
interface ImageSource {
    /**
     * Returns null when no image is available.
     */
    fun acquireLatestImage(): Image?
}

interface ImageAvailableListener {
    fun forward(source: ImageSource)
}

class ResourceHandle {
    /**
     * Only marks the handle; calling close twice leaves it closed.
     */
    var closed = false

    fun close() {
        closed = true
    }
}

class TagStore {
    /**
     * A plain HashMap, with no synchronisation; null values are allowed.
     */
    val tags: MutableMap<String, Any?> = HashMap()
}

/** Builds a repeating capture: its tags and the callbacks told of completed captures. */
class CaptureConfigBuilder {
    val tagBundle = TagStore()
    /**
     * Copy-on-write, so a callback that removes itself, as SurfaceUpdateCallback does, never
     * disturbs an iteration in progress.
     */
    val callbacks = CopyOnWriteArrayList<SurfaceUpdateCallback>()

    fun addCameraCaptureCallback(callback: SurfaceUpdateCallback) {
        callbacks.add(callback)
    }

    fun removeCameraCaptureCallback(callback: SurfaceUpdateCallback) {
        // Removing a callback that is not in the list does nothing.
        callbacks.remove(callback)
    }
}

class SessionConfigBuilder {
    val captureBuilder = CaptureConfigBuilder()
}

/** Options of a capture; [retrieve] throws IllegalArgumentException for a key that is not set. */
class CaptureOptions(private val values: Map<String, Any?>) {
    /**
     * A key that is present with a null value returns null rather than throwing.
     */
    fun retrieve(key: String): Any? =
        if (values.containsKey(key)) values[key] else throw IllegalArgumentException("Option does not exist: $key")
}

class CaptureSettings(val implementationOptions: CaptureOptions) {
    companion object {
        const val OPTION_QUALITY = "jpegQuality"
        const val OPTION_ROTATION = "rotationDegrees"
    }
}

class CaptureRequestControl(val adapter: Any?)
