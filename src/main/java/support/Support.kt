/*
 * Provides futures settled by resolvers, common executors and debug logging. getFuture pairs a
 * CompleterFuture with its completer, starts the resolver with it and keeps the returned label for
 * the pending toString.
 */
package support

import android.os.Handler
import android.os.Looper
import android.util.Log
import concurrent.CompleterFuture
import concurrent.FutureCompleter
import concurrent.FutureResolver
import java.util.concurrent.Executor
import work.InlineExecutor

object FutureAdapter {
    /**
     * Makes a future and its completer and starts [resolver] with the completer; a resolver that
     * throws fails the future.
     */
    @JvmStatic
    fun getFuture(resolver: FutureResolver): CompleterFuture {
        val future = CompleterFuture()
        try {
            future.label = resolver.startAction(FutureCompleter(future))
        } catch (e: Exception) {
            // A throw from startAction fails the future unless it was already settled.
            future.setException(e)
        }
        return future
    }
}

object ExecutorProvider {
    @JvmStatic
    fun directExecutor(): Executor = InlineExecutor.INSTANCE

    @JvmStatic
    fun mainThreadExecutor(): Executor {
        val handler = Handler(Looper.getMainLooper())
        // Posts each task to the main looper's queue.
        return Executor { handler.post(it) }
    }
}

object CameraLog {
    @JvmStatic
    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
