// GlRenderer here stands in for the OpenGL renderer: it keeps state and draws nothing.
package processor

import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Size
import cameracore.DynamicRangeSpec
import concurrent.FutureCompleter
import concurrent.FutureResolver
import gl.GlChecks
import gl.ShaderInput
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/** Processes camera frames of [outputSize] on a single GL thread. */
open class GlSurfaceProcessor(outputSize: Size) {
    /**
     * A single thread, so every task runs on the same GL thread that init records.
     */
    private val glExecutor = Executors.newSingleThreadExecutor()
    val renderer = GlRenderer(outputSize)

    /** Runs [task] on the GL thread, or [onFailure] when the processor takes no more work. */
    fun executeSafely(task: Runnable, onFailure: Runnable) {
        try {
            // After release, this throws RejectedExecutionException.
            glExecutor.execute(task)
        } catch (e: RejectedExecutionException) {
            // onFailure runs on the calling thread, at once.
            onFailure.run()
        }
    }

    fun release() {
        // Queued tasks still run, but new tasks are rejected from now on.
        glExecutor.shutdown()
    }
}

/** Keeps the state that callers read (init, GL thread, shader input, linked program); its frame is a plain bitmap. */
class GlRenderer(private val size: Size) {
    val initialized = AtomicBoolean(false)
    var glThread: Thread? = null
    var dynamicRange: DynamicRangeSpec? = null
    var inputFormat: ShaderInput? = null
    /**
     * Always 1, so useProgram with this id gives a program such as "YUV@1".
     */
    val textureId = 1
    var program: String? = null

    /** Initialises the renderer on the calling thread, which becomes its GL thread. */
    fun init(range: DynamicRangeSpec?) {
        // A second init throws IllegalStateException.
        GlChecks.checkInitialized(initialized, false)
        // The thread recorded here is the only one that snapshot accepts.
        glThread = Thread.currentThread()
        dynamicRange = range
        // Set last, so initialized is true only after the other state is recorded.
        initialized.set(true)
    }

    /** Links the program for the current input format to [textureId]. */
    fun useProgram(textureId: Int) {
        // For example, YUV input with texture 1 gives "YUV@1".
        program = "$inputFormat@$textureId"
    }

    fun snapshot(): Bitmap {
        // Throws NullPointerException before init, and IllegalStateException on any thread but the
        // GL thread.
        GlChecks.checkGlThread(glThread!!)
        // The bitmap has the processor's output size, for example 8x4.
        return Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
    }
}

/** Takes a JPEG of the renderer's frame on the GL thread, at [quality] and turned by [rotation] degrees. */
class SnapshotResolver(
    private val processor: GlSurfaceProcessor?,
    private val quality: Int,
    private val rotation: Int,
) : FutureResolver {
    override fun startAction(completer: FutureCompleter): Any? {
        // The work runs on the GL thread, because snapshot checks for it.
        processor!!.executeSafely({
            try {
                val frame = processor.renderer.snapshot()
                // For example, an 8x4 frame rotated by 90 degrees comes out 4x8.
                val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
                val turned = Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, matrix, true)
                val jpeg = ByteArrayOutputStream()
                // quality must be in 0..100, or compress throws IllegalArgumentException.
                turned.compress(Bitmap.CompressFormat.JPEG, quality, jpeg)
                completer.set(jpeg.toByteArray())
            } catch (e: Exception) {
                // A failure on the GL thread fails the future instead of escaping the task.
                completer.setException(e)
            }
        }, { completer.setException(IllegalStateException("Processor is released")) })
        return "GlSurfaceProcessor#snapshot"
    }
}
