/*
 * Tests CameraCallbackHandler, which takes an integer kind and a target object and acts on that
 * target according to the kind. Some kinds hand the target a completer so a future from
 * FutureAdapter.getFuture completes when the target finishes. Other kinds forward images, results,
 * replies and scaled timestamps. Kinds 16 to 25 answer channel messages by registering proxy
 * instances in the registrar's instance manager under the identifier passed as the first argument.
 * Each test acts on the target only after building the handler, so the target already holds
 * whatever the handler gave it.
 */
package app.camera

import E.CameraInfo
import android.content.ContextWrapper
import android.graphics.PixelFormat
import android.media.Image
import android.media.ImageReader
import android.util.Rational
import android.util.Size
import android.view.Display
import cameraimpl.ImageSource
import com.google.common.util.concurrent.AsyncFunction
import concurrent.CompleterFuture
import dev.fluttercommunity.workmanager.BackgroundWorker
import i3.ProxyApiRegistrar
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowLog
import processing.ForwardingImageSource
import support.FutureAdapter
import work.InlineExecutor

@RunWith(RobolectricTestRunner::class)
class CameraCallbackHandlerTest {
    /**
     * Wraps the handler in FutureAdapter.getFuture, so each test gets a future that completes only
     * through the target it passed in.
     */
    private fun future(kind: Int, target: Any?) = FutureAdapter.getFuture(CameraCallbackHandler(kind, target))

    @Test
    fun completersAreHandedToTheirOwners() {
        val repository = CameraRepository()
        val deinit = future(1, repository)
        // deinit runs after the future exists because the repository must already hold the
        // completer for deinit to complete it.
        repository.deinit()
        assertTrue(deinit.isDone)
        // The five-second bound makes a future that never completes fail the test instead of
        // hanging it.
        assertEquals("fetched", future(2, u1.Fetcher(Callable { "fetched" })).get(5, TimeUnit.SECONDS))
        val settable = O.SettableFuture()
        val set = future(4, settable)
        settable.set("value")
        assertEquals("value", set.get())
        val output = O.SurfaceOutput()
        val closed = future(5, output)
        output.close()
        assertTrue(closed.isDone)
        val worker = BackgroundWorker()
        val work = future(6, worker)
        worker.onWorkEnd(true)
        assertEquals(true, work.get())
        val audio = X.AudioSource(InlineExecutor.INSTANCE)
        // Both checks run right after creation, so kind 10 must complete the future and release
        // the audio source without any later call.
        assertTrue(future(10, audio).isDone && audio.released)
        // pendingConfig is set before the handler is built because kind 0 on a session moves it
        // into sessionConfig, as the assertion below checks.
        val session = s.CameraSession(InlineExecutor.INSTANCE).apply { pendingConfig = "config" }
        assertTrue(future(0, session).isDone)
        assertEquals("config", session.sessionConfig)
    }

    @Test
    fun latestImageGoesToTheCaptureOrFailsItsRequest() {
        val images = ArrayList<Image>()
        val failures = ArrayList<CaptureFailure>()
        val capture = s.ImageCapture({ images.add(it) }, { failures.add(it) })
        val handler = CameraCallbackHandler(0, capture)
        // A 4x4 RGBA reader holding at most two images; it starts empty.
        val reader = ImageReader.newInstance(4, 4, PixelFormat.RGBA_8888, 2)
        val source = ForwardingImageSource(reader)
        handler.forward(source)
        // With no pending request, forwarding from an empty reader records no failure.
        assertTrue(failures.isEmpty())
        capture.pendingRequest = PendingCaptureRequest(3)
        // Request 3 is now pending and the reader is still empty, so this forward gives the first
        // failure for request 3.
        handler.forward(source)
        // A source that throws gives the second failure for request 3, carrying the
        // IllegalStateException as its cause.
        handler.forward(object : ImageSource {
            override fun acquireLatestImage(): Image = throw IllegalStateException("closed")
        })
        // Posting one blank frame puts an image in the reader, so the last forward delivers
        // exactly one image.
        reader.surface.unlockCanvasAndPost(reader.surface.lockCanvas(null))
        handler.forward(source)
        assertEquals(1, images.size)
        assertEquals(listOf(3, 3), failures.map { it.requestId })
        assertTrue(failures[1].error.cause is IllegalStateException)
    }

    @Test
    fun resultsAreForwarded() {
        val next = CompleterFuture()
        // apply hands "input" to the function unchanged and returns the function's future itself,
        // not a copy.
        assertSame(next, CameraCallbackHandler(0, AsyncFunction<Any?, Any?> { assertEquals("input", it); next }).apply("input"))
        val result = i3.CallResult("result")
        val got = ArrayList<i3.CallResult>()
        // One handler wraps another, so onSuccess passes through both layers and the callback
        // receives the same object.
        CameraCallbackHandler(0, CameraCallbackHandler(0, R2.ResultCallback { got.add(it) })).onSuccess(result)
        assertSame(result, got.single())
    }

    @Test
    fun timestampsScaleByTheRatio() {
        // A null ratio leaves the timestamp as it is; 2/2 also gives 1000, and 3/2 gives 1000 * 3
        // / 2 = 1500.
        assertEquals(1000L, CameraCallbackHandler(0, b0.TimestampScale(null)).scaleByRatio(1000L))
        assertEquals(1000L, CameraCallbackHandler(0, b0.TimestampScale(Rational(2, 2))).scaleByRatio(1000L))
        assertEquals(1500L, CameraCallbackHandler(0, b0.TimestampScale(Rational(3, 2))).scaleByRatio(1000L))
    }

    private val context = RuntimeEnvironment.getApplication().createDisplayContext(ShadowDisplay.getDefaultDisplay())

    /**
     * Returns whatever the handler last passed to the reply callback, or null if it never replied.
     */
    private fun reply(kind: Int, api: Any, vararg args: Any?): Any? {
        var reply: Any? = null
        CameraCallbackHandler(kind, api).onMessage(args.toList()) { reply = it }
        return reply
    }

    @Test
    fun createInstanceRegistersEachProxy() {
        val registrar = ProxyApiRegistrar(context)
        val camera = i3.c_2(registrar)
        val device = i3.f_2(registrar)
        // For each call, the first argument is the new instance's identifier and the rest are
        // constructor arguments, so identifiers 1 to 10 are each used once.
        val replies = listOf(
            reply(16, camera, 1L), reply(17, camera, 2L, 1L, 30L), reply(18, camera, 3L, 640L, 480L),
            reply(19, device, 4L), reply(20, camera, 5L, emptyMap<Any, Any>()), reply(21, device, 6L, CameraInfo(), 0.5, 0.5),
            reply(22, device, 7L), reply(23, device, 8L, Size(1, 1)), reply(24, camera, 9L, null, null, null),
            reply(25, camera, 10L),
        )
        // A successful creation replies with a one-element list holding null.
        assertEquals(List(10) { listOf(null) }, replies)
        assertEquals((1L..10L).toSet(), registrar.instanceManager.instances.keys)
        // Kind 24 with all-null arguments still gets AspectRatioStrategy.DEFAULT as its aspect.
        assertSame(R.AspectRatioStrategy.DEFAULT, (registrar.instanceManager.instances[9L] as R.ResolutionSelector).aspect)
    }

    @Test
    fun createInstanceFailuresAreReplied() {
        val camera = i3.c_2(ProxyApiRegistrar(context))
        reply(16, camera, 1L)
        // Reusing identifier 1 fails; the reply lists the exception's simple name, its toString,
        // and a "Cause: ..., Stacktrace: ..." string.
        val duplicate = reply(16, camera, 1L) as List<*>
        assertEquals("IllegalArgumentException", duplicate[0])
        assertEquals("java.lang.IllegalArgumentException: Identifier has already been added: 1", duplicate[1])
        assertTrue((duplicate[2] as String).startsWith("Cause: null, Stacktrace: java.lang.IllegalArgumentException"))

        val channelError = object : ContextWrapper(context) {
            override fun getDisplay(): Display = throw bridge.BridgeError("code", "message", "details")
        }
        // A BridgeError thrown while fetching the display is replied as exactly its code, message
        // and details.
        assertEquals(listOf("code", "message", "details"), reply(21, i3.f_2(ProxyApiRegistrar(channelError)), 1L, CameraInfo(), 0.0, 0.0))
        val noDisplay = object : ContextWrapper(context) {
            override fun getDisplay(): Display? = null
        }
        // A null display is turned into an IllegalStateException, whose text becomes the second
        // element of the reply.
        val error = reply(21, i3.f_2(ProxyApiRegistrar(noDisplay)), 1L, CameraInfo(), 0.0, 0.0) as List<*>
        assertEquals("java.lang.IllegalStateException: A Display could not be retrieved.", error[1])
    }

    @Test
    fun keyEventReplyTellsWhetherItWasHandled() {
        val handled = ArrayList<Boolean>()
        val reply = CameraCallbackHandler(13, CameraCallbackHandler(0, T2.KeyEventResponseHandler { handled.add(it) }))
        reply.onReply(JSONObject().put("handled", true))
        reply.onReply(null)
        reply.onReply(JSONObject())
        // Only a JSON object with handled set to true counts as handled; a null reply or a missing
        // key both give false.
        assertEquals(listOf(true, false, false), handled)
    }

    @Test
    fun failedStrongReferenceRemovalIsLogged() {
        val removal = CameraCallbackHandler(0, i3.StrongReferenceRemoval(5L))
        removal.onReply(listOf("short"))
        removal.onReply(listOf("code", "message", null))
        removal.onReply("unreachable")
        val logged = ShadowLog.getLogsForTag("PigeonProxyApiRegistrar").map { it.msg }
        // Of the three replies, only two are logged, each naming identifier 5 under the tag
        // PigeonProxyApiRegistrar.
        assertEquals(List(2) { "Failed to remove Dart strong reference with identifier: 5" }, logged)
    }
}
