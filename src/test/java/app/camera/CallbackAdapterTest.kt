package app.camera

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.graphics.PointF
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Looper
import android.util.Size
import apierrors.StatusException
import bridge.BridgeError
import camera2.CaptureSession
import camera2.CaptureSessionBase
import camera2.FlashCaptureTask
import camera2.FocusController
import cameracore.CameraRuntime
import cameracore.DynamicRangeSpec
import cameracore.FocusAction
import cameracore.GuardedImageSource
import cameracore.SurfaceRequestEntry
import cameracore.TransformInfo
import cameraimpl.CaptureOptions
import cameraimpl.CaptureRequestControl
import cameraimpl.CaptureSettings
import cameraimpl.ClosedSurfaceException
import cameraimpl.DeferredSurface
import cameraimpl.ImageAvailableListener
import cameraimpl.ImageSource
import cameraimpl.ResourceHandle
import cameraimpl.SessionConfigBuilder
import channels.MethodResult
import com.google.android.gms.common.api.Status
import com.google.mlkit.vision.text.Text
import com.google_mlkit_text_recognition.TextRecognizer
import concurrent.CompleterFuture
import concurrent.FutureCompleter
import flags.ProcessingState
import functions.BlockFunction
import gl.ShaderInput
import glprocessing.GlProcessor
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import processing.ForwardingImageSource
import processor.GlSurfaceProcessor
import results.Payload
import sharing.SharingNode
import sharing.SharingSession
import support.FutureAdapter
import work.InlineExecutor
import zoom.ZoomController
import zoomstate.ZoomValue

@RunWith(RobolectricTestRunner::class)
class CallbackAdapterTest {
    /**
     * Returns the cause a future failed with; success fails the test with AssertionError, and a
     * timeout or cancellation escapes as its own exception.
     */
    private fun failure(future: java.util.concurrent.Future<*>): Throwable =
        try {
            future.get(5, TimeUnit.SECONDS)
            throw AssertionError("future succeeded")
        } catch (e: ExecutionException) {
            e.cause!!
        }

    @Test
    fun openSessionChecksTheSurfaces() {
        val surfaces = arrayListOf(DeferredSurface(), DeferredSurface())
        // Kind 0 with a session and its deferred surfaces: apply takes the list of opened surfaces
        // and yields it unchanged when all are present.
        val adapter = CallbackAdapter(0, CaptureSessionBase(), surfaces)
        assertEquals(listOf("a", "b"), adapter.apply(listOf("a", "b"))!!.get())
        // An empty surface list fails with IllegalArgumentException.
        assertTrue(failure(adapter.apply(emptyList<Any>())!!) is IllegalArgumentException)
        // A null at index 1 is reported as a closed surface, and the exception carries the
        // deferred surface at that same index.
        val closed = failure(adapter.apply(listOf("a", null))!!) as ClosedSurfaceException
        assertSame(surfaces[1], closed.surface)
    }

    @Test
    fun closeSessionReleasesIt() {
        val session = CaptureSession()
        val handle = ResourceHandle()
        // Kind 12 closes the handle and releases the session; the final state is RELEASED, not
        // CLOSED, so release was the last change, and the future is already done when apply
        // returns.
        val released = CallbackAdapter(12, session, handle).apply(null)!!
        assertTrue(released.isDone && handle.closed)
        assertEquals(CaptureSession.State.RELEASED, session.state)
    }

    @Test
    fun cancellableBlockRunsUnlessCancelled() {
        val executor = Executors.newSingleThreadExecutor()
        // The block's return value, 7, becomes the future's value; a block that throws, here
        // IllegalStateException from error, fails the future with that exception.
        assertEquals(7, FutureAdapter.getFuture(CallbackAdapter(executor, BlockFunction { 7 })).get())
        assertEquals("boom", failure(FutureAdapter.getFuture(CallbackAdapter(executor, BlockFunction { error("boom") }))).message)

        // The latch keeps the single thread busy, so the next block is only queued when its future
        // is cancelled; ran must still be false afterwards, so a cancelled block is skipped rather
        // than run.
        val gate = CountDownLatch(1)
        executor.execute { gate.await() }
        val ran = AtomicBoolean(false)
        FutureAdapter.getFuture(CallbackAdapter(executor, BlockFunction { ran.set(true) })).cancel(false)
        gate.countDown()
        // Shutting down and awaiting termination gives the queued task its chance to run before
        // ran is read.
        executor.shutdown()
        executor.awaitTermination(5, TimeUnit.SECONDS)
        assertFalse(ran.get())
    }

    @Test
    fun surfaceRecreationKeepsTheCompleter() {
        val ref = AtomicReference<FutureCompleter?>()
        // Kind 0 with a surface request entry hands the completer out through ref instead of
        // settling the future itself; whoever holds ref settles it, here with the string.
        val future = FutureAdapter.getFuture(CallbackAdapter(0, SurfaceRequestEntry(DynamicRangeSpec(8, false)), ref))
        ref.get()!!.set("surface")
        assertEquals("surface", future.get())
    }

    @Test
    fun screenFlashBrightensAndCapsTheWait() {
        val window = Robolectric.buildActivity(Activity::class.java).setup().get().window
        val flash = FlashCaptureTask(Executors.newSingleThreadScheduledExecutor(), window)
        val old = AtomicReference<Float>()
        // Kind 13 starts the screen flash; the main looper is idled before the check, so the start
        // is expected to finish through work posted to the main thread.
        val started = FutureAdapter.getFuture(CallbackAdapter(13, flash, old))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(started.isDone)
        assertEquals(1f, window.attributes.screenBrightness)
        // The brightness before the flash, -1, the window's default of no override, is kept in old
        // for the flash's end, while the window is turned to full.
        assertEquals(-1f, old.get())

        // Kind 14 waits on the given future: one that is already settled passes its value, here
        // on, straight through.
        assertEquals("on", CallbackAdapter(14, flash, CompleterFuture().apply { set("on") }).apply(null)!!.get())
        // A future that is never settled still yields null within five seconds, so the wait is
        // capped and ends with null rather than a timeout failure.
        val capped = CallbackAdapter(14, flash, CompleterFuture()).apply(null)!!
        assertNull(capped.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun rendererInitRunsOnTheGlThread() {
        // Runs the same checks for the base processor and for GlProcessor, which adds nothing to
        // it.
        for (processor in listOf(GlSurfaceProcessor(Size(4, 4)), GlProcessor(Size(4, 4)))) {
            val range = DynamicRangeSpec(10, true)
            // The branches read alike, but in the first the smart cast gives processor the static
            // type GlProcessor, so overload resolution can pick a different constructor than in
            // the second.
            val adapter = if (processor is GlProcessor) CallbackAdapter(processor, range) else CallbackAdapter(processor, range)
            FutureAdapter.getFuture(adapter).get(5, TimeUnit.SECONDS)
            assertTrue(processor.renderer.initialized.get())
            // init records the calling thread as the GL thread, so a thread other than the test's
            // shows init ran on the processor's executor.
            assertNotEquals(Thread.currentThread(), processor.renderer.glThread)
        }
    }

    /**
     * Runs work on the processor's GL thread and returns what it threw, or null; with the empty
     * failure action a released processor leaves error unset, and get then times out.
     */
    private fun onGlThread(processor: GlSurfaceProcessor, work: () -> Unit): Throwable? {
        val error = CompleterFuture()
        processor.executeSafely({ error.set(runCatching(work).exceptionOrNull()) }, {})
        return error.get(5, TimeUnit.SECONDS) as Throwable?
    }

    @Test
    fun shaderInputFollowsTheDynamicRange() {
        val processor = GlSurfaceProcessor(Size(4, 4))
        // Kind 0 with a processor and a 10-bit HDR request entry: applyConfig picks the renderer's
        // shader input.
        val hdr = CallbackAdapter(0, processor, SurfaceRequestEntry(DynamicRangeSpec(10, true)))
        // Before the renderer is initialised, even a call on the GL thread is refused with
        // IllegalStateException.
        assertTrue(onGlThread(processor) { hdr.applyConfig(TransformInfo(true)) } is IllegalStateException)
        // Initialises the renderer with no dynamic range; this also fixes its GL thread.
        FutureAdapter.getFuture(CallbackAdapter(processor, null)).get(5, TimeUnit.SECONDS)
        // Once initialised, a call from the test thread is refused as well, since applyConfig must
        // run on the GL thread.
        assertTrue(runCatching { hdr.applyConfig(TransformInfo(true)) }.exceptionOrNull() is IllegalStateException)

        assertNull(onGlThread(processor) { hdr.applyConfig(TransformInfo(true)) })
        // With a camera transform and this HDR entry the YUV input is chosen, and the program is
        // linked as input format at texture id 1, giving YUV@1.
        assertEquals(ShaderInput.YUV, processor.renderer.inputFormat)
        assertEquals("YUV@1", processor.renderer.program)
        assertNull(onGlThread(processor) { hdr.applyConfig(TransformInfo(false)) })
        // Without a camera transform the same entry falls back to the default input.
        assertEquals(ShaderInput.DEFAULT, processor.renderer.inputFormat)
    }

    @Test
    fun snapshotTakesAJpegOfTheFrame() {
        val sharing = SharingSession()
        // The snapshot reaches the processor through the control's camera adapter and its sharing
        // session.
        val control = CaptureRequestControl(CameraAdapter(sharing) {})
        fun snapshot(options: Map<String, Any?>) =
            CallbackAdapter(8, control, arrayListOf(CaptureSettings(CaptureOptions(options)))).apply(null)!!
        // With no sharing node the pipeline is not ready, and the snapshot fails at once with this
        // message.
        assertEquals("Failed to take picture: pipeline is not ready.", failure(snapshot(emptyMap())).message)

        val processor = GlSurfaceProcessor(Size(8, 4))
        // The renderer is initialised first, since snapshot checks the caller against the GL
        // thread that init records.
        FutureAdapter.getFuture(CallbackAdapter(processor, null)).get(5, TimeUnit.SECONDS)
        sharing.sharingNode = SharingNode(processor)
        // Quality 50 and rotation 90: the 8 by 4 frame turned a quarter turn decodes as 4 wide and
        // 8 high.
        val turned = snapshot(mapOf(CaptureSettings.OPTION_QUALITY to 50, CaptureSettings.OPTION_ROTATION to 90)).get() as ByteArray
        val bitmap = BitmapFactory.decodeByteArray(turned, 0, turned.size)
        assertEquals(4, bitmap.width)
        assertEquals(8, bitmap.height)
        val defaults = snapshot(emptyMap()).get() as ByteArray
        val explicit = snapshot(mapOf(CaptureSettings.OPTION_QUALITY to 100, CaptureSettings.OPTION_ROTATION to 0)).get() as ByteArray
        // Empty options give the same bytes as quality 100 and rotation 0, so absent options act
        // like those values.
        assertTrue(defaults.contentEquals(explicit))
    }

    @Test
    fun finishWithHandsThePayloadOn() {
        val state = ProcessingState().apply { busy = true }
        val handled = AtomicReference<Payload?>()
        val payload = Payload("frame")
        // finishWith clears the busy flag and hands the same payload object to the camera
        // adapter's consumer.
        CallbackAdapter(0, state, CameraAdapter(SharingSession()) { handled.set(it) }).finishWith(payload)
        assertFalse(state.busy)
        assertSame(payload, handled.get())
    }

    @Test
    fun streamUpdateCompletesOnItsTaggedCapture() {
        val builder = SessionConfigBuilder()
        // Kind 9 tags the repeating capture under the stream update key and registers exactly one
        // callback that completes the future.
        val future = FutureAdapter.getFuture(CallbackAdapter(9, null, builder))
        val tag = builder.captureBuilder.tagBundle.tags["androidx.camera.video.VideoCapture.streamUpdate"]
        val callback = builder.captureBuilder.callbacks.single()
        // A capture with any other tag leaves the future pending.
        callback.onCaptureCompleted(-1)
        assertFalse(future.isDone)
        callback.onCaptureCompleted(tag)
        // The matching tag completes the future, and the callback removes itself from the builder.
        assertTrue(future.isDone && builder.captureBuilder.callbacks.isEmpty())

        // Cancelling a fresh update before its capture arrives removes its callback too, so none
        // stay behind.
        FutureAdapter.getFuture(CallbackAdapter(9, null, builder)).cancel(false)
        assertTrue(builder.captureBuilder.callbacks.isEmpty())
    }

    @Test
    fun focusNeedsAPointInsideTheFrame() {
        val control = FocusController(InlineExecutor.INSTANCE)
        // One point outside the 0 to 1 frame and one inside: a single inside point is enough, and
        // the whole list, outside point included, is kept.
        val points = listOf(PointF(2f, 2f), PointF(0.5f, 0.5f))
        FutureAdapter.getFuture(CallbackAdapter(15, control, FocusAction(points))).get()
        assertEquals(points, control.points)
        val outside = FocusAction(listOf(PointF(-1f, 0.5f)))
        // With no point inside the frame the request fails and the earlier points stay.
        assertTrue(failure(FutureAdapter.getFuture(CallbackAdapter(15, control, outside))) is IllegalArgumentException)
        assertEquals(points, control.points)
    }

    @Test
    fun zoomStaysInRange() {
        val control = ZoomController(InlineExecutor.INSTANCE, 1f..4f)
        FutureAdapter.getFuture(CallbackAdapter(17, control, ZoomValue(2f))).get()
        assertEquals(2f, control.ratio)
        // 5 lies outside 1 to 4, so the request fails and the ratio stays at 2.
        assertTrue(failure(FutureAdapter.getFuture(CallbackAdapter(17, control, ZoomValue(5f)))) is IllegalArgumentException)
        assertEquals(2f, control.ratio)
    }

    @Test
    fun runtimeInitReadsTheCameras() {
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Registers camera 0 with the shadow camera manager, so the runtime's init finds exactly
        // that id.
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val runtime = CameraRuntime(InlineExecutor.INSTANCE)
        // Kind 19 reads the context's camera ids into the runtime.
        FutureAdapter.getFuture(CallbackAdapter(19, runtime, context)).get()
        assertEquals(listOf("0"), runtime.cameraIds)
    }

    @Test
    fun forwardHandsOnTheWrappedSource() {
        val forwarded = ArrayList<ImageSource>()
        val listener = object : ImageAvailableListener {
            override fun forward(source: ImageSource) {
                forwarded.add(source)
            }
        }
        val reader = ForwardingImageSource(ImageReader.newInstance(4, 4, PixelFormat.RGBA_8888, 1))
        val guarded = GuardedImageSource(reader)
        // Each adapter forwards the source it was built with, not the one passed to forward, so
        // the list holds the reader first and the guarded source second.
        CallbackAdapter(0, reader, listener).forward(guarded)
        CallbackAdapter(1, guarded, listener).forward(reader)
        assertEquals(listOf(reader, guarded), forwarded)
    }

    /**
     * Records each call to the channel result: a one-element list for success, a code, message and
     * details triple for error.
     */
    private class Recorded : MethodResult {
        val calls = ArrayList<List<Any?>>()

        override fun success(value: Any?) {
            calls.add(listOf(value))
        }

        override fun error(code: String, message: String?, details: Any?) {
            calls.add(listOf(code, message, details))
        }
    }

    @Test
    fun textRecognitionOutcomeReachesTheChannel() {
        val result = Recorded()
        // Kind 0 with a text recognizer sends the recognised text to the channel as a map under
        // text.
        CallbackAdapter(0, TextRecognizer(), result).onSuccess(Text("hello"))
        CameraCallbackHandler(0, result).onFailure(IllegalStateException("no model"))
        assertEquals(listOf(mapOf("text" to "hello")), result.calls[0])
        // The failure reaches the channel as TextRecognizerError, with the exception's toString as
        // message and no details.
        assertEquals(listOf("TextRecognizerError", "java.lang.IllegalStateException: no model", null), result.calls[1])
    }

    @Test
    fun locationSettingsFailuresByStatus() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val codes = ArrayList<String>()
        // Collects the error code of each failure the location helper reports.
        val adapter = CallbackAdapter(0, location.LocationHelper(activity), errors.ErrorCallback { code, _, _ -> codes.add(code) })
        val intent = PendingIntent.getActivity(activity, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        adapter.onFailure(RuntimeException())
        adapter.onFailure(StatusException(Status(8502, null)))
        adapter.onFailure(StatusException(Status(6, null)))
        adapter.onFailure(StatusException(Status(7, intent)))
        // Four failures leave only three codes, so one of them is not reported through the
        // callback, and none starts an intent sender, not even status 7 with an intent.
        assertEquals(listOf("SERVICE_STATUS_ERROR", "SERVICE_STATUS_DISABLED", "SERVICE_STATUS_ERROR"), codes)
        assertNull(shadowOf(activity).lastIntentSenderRequest)
        // Status 6 with an intent starts its resolution through the activity, with request code
        // 4097.
        adapter.onFailure(StatusException(Status(6, intent)))
        assertEquals(4097, shadowOf(activity).lastIntentSenderRequest.requestCode)
    }

    @Test
    fun flutterApiReplies() {
        val results = ArrayList<Result<*>>()
        // Kind 6 reads replies for a call with no result, kind 7 for one with a Boolean result;
        // the channel name goes into the connection error message.
        val voidReply = CallbackAdapter(6, callbacks.ReplyCallback { results.add(it) }, "void.channel")
        val boolReply = CallbackAdapter(7, callbacks.ReplyCallback { results.add(it) }, "bool.channel")
        // A one-element list is a success: null becomes Unit for the void reply, and true stays
        // true.
        voidReply.onReply(listOf(null))
        boolReply.onReply(listOf(true))
        // A three-element list is an error from the Flutter side, passed on as its code, message
        // and details.
        voidReply.onReply(listOf("code", "message", "details"))
        // A reply that is not a list counts as a failed channel and gives channel-error naming the
        // channel.
        boolReply.onReply("unreachable")
        // A null where a Boolean is required gives null-error.
        boolReply.onReply(listOf(null))
        assertEquals(listOf(Result.success(Unit), Result.success(true)), results.take(2))
        // Every reply after the two successes failed, each with a BridgeError.
        val errors = results.drop(2).map { it.exceptionOrNull() as BridgeError }
        assertEquals(listOf("code", "message", "details"), errors[0].let { listOf(it.code, it.message, it.details) })
        assertEquals("Unable to establish connection on channel: 'bool.channel'.", errors[1].message)
        assertEquals(listOf("channel-error", "null-error"), errors.drop(1).map { it.code })
    }
}
