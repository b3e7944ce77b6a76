package cameracore

import android.content.Context
import android.graphics.PointF
import android.hardware.camera2.CameraManager
import android.os.SystemClock
import cameraimpl.ImageSource
import concurrent.FutureCompleter
import java.util.concurrent.Executor
import support.CameraLog

class DynamicRangeSpec(val bitDepth: Int, val hdr: Boolean) {
    /**
     * Only a 10-bit HDR range counts: (10, true) gives true, while (8, true) and (10, false) give
     * false.
     */
    fun isTenBitHdr(): Boolean = hdr && bitDepth == 10
}

class SurfaceRequestEntry(val dynamicRange: DynamicRangeSpec)

class TransformInfo(val hasCameraTransform: Boolean)

interface TransformInfoListener {
    fun applyConfig(info: TransformInfo?)
}

/** A focus and metering request; [points] are normalised to the frame (0..1). */
class FocusAction(val points: List<PointF>)

/** Serialises reads of [source]. */
class GuardedImageSource(private val source: ImageSource) : ImageSource {
    /**
     * Synchronised on this wrapper, so two readers never reach source through it at the same time.
     */
    @Synchronized
    override fun acquireLatestImage() = source.acquireLatestImage()
}

/** The camera runtime: the ids of the cameras found at init, worked on by [cameraExecutor]. */
class CameraRuntime(val cameraExecutor: Executor) {
    /**
     * Volatile so that threads other than the one running InitTask see the list it stores.
     */
    @Volatile
    var cameraIds: List<String> = emptyList()
}

/** Reads the cameras of [context] into [runtime] and completes [completer], or fails it. */
class InitTask(
    private val runtime: CameraRuntime,
    private val context: Context?,
    private val executor: Executor,
    private val attempt: Int,
    private val completer: FutureCompleter,
    private val startTime: Long,
) : Runnable {
    override fun run() {
        try {
            // context must not be null. A null context throws inside try and fails the future.
            runtime.cameraIds = (context!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager).cameraIdList.toList()
            // startTime must come from elapsedRealtime too, or the elapsed time reported here is
            // meaningless.
            CameraLog.debug("CameraRuntime", "Init attempt $attempt took ${SystemClock.elapsedRealtime() - startTime} ms")
            completer.set(null)
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}
