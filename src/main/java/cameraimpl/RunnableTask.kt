package cameraimpl

import camera2.FlashCaptureTask
import camera2.FocusController
import cameracore.DynamicRangeSpec
import cameracore.FocusAction
import concurrent.FutureCompleter
import functions.BlockFunction
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import processor.GlSurfaceProcessor
import video.SurfaceUpdateCallback
import zoom.ZoomController
import zoomstate.ZoomValue

/**
 * The Runnable twin of the callback adapter: each constructor fixes [kind], and [run] switches on
 * it against [target], [extra] and [completer].
 */
class RunnableTask private constructor(
    val kind: Int,
    val target: Any?,
    val extra: Any?,
    val completer: Any?,
) : Runnable {
    /** Initialises the processor's renderer; run on its GL thread. */
    constructor(processor: GlSurfaceProcessor, range: DynamicRangeSpec?, completer: FutureCompleter) :
        this(3, processor, range, completer)

    /** Removes the stream update callback on cancel, unless the update is already done. */
    constructor(done: AtomicBoolean, builder: SessionConfigBuilder, callback: SurfaceUpdateCallback, kind: Int) :
        this(kind, done, builder, callback)

    /** Runs block unless the future was cancelled first. */
    constructor(cancelled: AtomicBoolean, completer: FutureCompleter, block: BlockFunction?) :
        this(11, cancelled, block, completer)

    /**
     * run handles this shape as kind 19, the start of the screen flash.
     */
    constructor(task: FlashCaptureTask, ref: AtomicReference<*>?, completer: FutureCompleter, kind: Int) :
        this(kind, task, ref, completer)

    /**
     * run handles this shape as kind 20, which applies the metering points.
     */
    constructor(control: FocusController, completer: FutureCompleter, action: FocusAction?, kind: Int) :
        this(kind, control, action, completer)

    /**
     * run handles this shape as kind 21, which sets the zoom ratio.
     */
    constructor(control: ZoomController, completer: FutureCompleter, zoom: ZoomValue?, kind: Int) :
        this(kind, control, zoom, completer)

    override fun run() {
        // Kinds 8 and 11 are handled before completer is cast. For kind 8, completer holds a
        // SurfaceUpdateCallback, not a FutureCompleter.
        when (kind) {
            8 -> {
                // If done is set, the update has already completed and the callback has already
                // removed itself.
                if (!(target as AtomicBoolean).get()) {
                    (extra as SessionConfigBuilder).captureBuilder.removeCameraCaptureCallback(completer as SurfaceUpdateCallback)
                }
                return
            }
            // If the future was cancelled first, block never runs and nothing is set.
            11 -> if ((target as AtomicBoolean).get()) return
        }
        val completer = this.completer as FutureCompleter
        try {
            when (kind) {
                3 -> {
                    (target as GlSurfaceProcessor).renderer.init(extra as DynamicRangeSpec?)
                    // Completes only after init returns. A second init throws, and that fails the
                    // future.
                    completer.set(null)
                }
                11 -> completer.set((extra as BlockFunction).invoke())
                19 -> {
                    // Keeps the window's brightness for the flash's end and turns the screen to full.
                    val window = (target as FlashCaptureTask).window
                    val attributes = window.attributes
                    (extra as AtomicReference<Float>).set(attributes.screenBrightness)
                    attributes.screenBrightness = 1f
                    // Assigning attributes back is what applies the change to the window.
                    window.attributes = attributes
                    completer.set(null)
                }
                20 -> {
                    val points = (extra as FocusAction).points
                    // Points are normalised to the frame; one inside it is needed to meter.
                    require(points.any { it.x in 0f..1f && it.y in 0f..1f }) { "No metering point is inside the frame" }
                    (target as FocusController).points = points
                    completer.set(null)
                }
                21 -> {
                    val control = target as ZoomController
                    val ratio = (extra as ZoomValue).ratio
                    // With a range of 1..4, a ratio of 2 is set. A ratio of 5 throws
                    // IllegalArgumentException, and the ratio keeps its value.
                    require(ratio in control.range) { "Requested zoom ratio $ratio is not within ${control.range}" }
                    control.ratio = ratio
                    completer.set(null)
                }
            }
        } catch (e: Exception) {
            // An exception in any kind fails the future, so callers see it through get.
            completer.setException(e)
        }
    }
}
