/*
 * Runs four handler kinds in one Robolectric test and prints each result: a zoom future, a capture
 * session opened over two deferred surfaces, a reply callback, and instance creation sent through
 * a channel message.
 */
package app.camera

import camera2.CaptureSessionBase
import cameraimpl.DeferredSurface
import i3.ProxyApiRegistrar
import i3.c_2
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import support.FutureAdapter
import work.InlineExecutor
import zoom.ZoomController
import zoomstate.ZoomValue

/** The library's start: plays the caller's part for four callbacks and prints what each returns. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // The zoom range is 1 to 8, so the requested ratio of 2.5 lies inside it.
        val zoom = ZoomController(InlineExecutor.INSTANCE, 1f..8f)
        val zoomFuture = FutureAdapter.getFuture(CallbackAdapter(17, zoom, ZoomValue(2.5f)))
        println("Zoom: $zoomFuture, ratio ${zoom.ratio}")

        val surfaces = CallbackAdapter(0, CaptureSessionBase(), arrayListOf(DeferredSurface(), DeferredSurface()))
            .apply(listOf("surface-0", "surface-1"))
        // apply returns a nullable future, hence the non-null assertion before get.
        println("Open session: ${surfaces!!.get()}")

        CallbackAdapter(7, callbacks.ReplyCallback { println("Flutter API reply: $it") }, "example.channel")
            .onReply(listOf(true))

        val api = c_2(ProxyApiRegistrar(RuntimeEnvironment.getApplication()))
        // Identifier 1 with 640 by 480, the same arguments the tests pass for kind 18.
        CameraCallbackHandler(18, api).onMessage(listOf(1L, 640L, 480L)) { println("Create instance reply: $it") }
        println("Instance 1: ${api.registrar.instanceManager.instances[1L]}")
    }
}
