package futureutil

import com.google.common.util.concurrent.AbstractFuture
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.MoreExecutors
import concurrent.FutureCompleter
import concurrent.FutureResolver
import java.util.concurrent.ExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import listenable.AsyncResult

/** A future that is done at once: code 1 fails it with [value], any other code succeeds with it. */
class CompletedFuture(code: Int, value: Any?) : AbstractFuture<Any?>() {
    init {
        // With code 1, value must be a Throwable, or the cast throws.
        if (code == 1) setException(value as Throwable) else set(value)
    }
}

object FutureSupport {
    @JvmStatic
    fun immediateFuture(value: Any?): CompletedFuture = CompletedFuture(0, value)

    @JvmStatic
    fun nonCancellationPropagating(future: AsyncResult): AsyncResult = Futures.nonCancellationPropagating(future)
}

/** Turns a value into the next future of a chain. */
interface AsyncTransform {
    fun apply(value: Any?): AsyncResult?
}

/**
 * Passes [future]'s outcome to the completer, or ends the wait after [millis] on [scheduler]:
 * kind 1 then completes with null (the wait is only a cap), other kinds fail with a timeout.
 */
class TimeoutFutureResolver(
    private val future: AsyncResult?,
    private val scheduler: ScheduledExecutorService,
    private val millis: Long,
    private val kind: Int,
) : FutureResolver {
    override fun startAction(completer: FutureCompleter): Any? {
        // future must be set. A null throws here, and FutureAdapter then fails the future.
        val source = future!!
        source.addListener({
            try {
                // getDone does not block, because this listener runs only once source is done.
                completer.set(Futures.getDone(source))
            } catch (e: ExecutionException) {
                // Unwraps the ExecutionException so that callers see the source's own cause.
                completer.setException(e.cause ?: e)
            } catch (e: RuntimeException) {
                // getDone throws CancellationException if source was cancelled, and that fails
                // this future too.
                completer.setException(e)
            }
        }, MoreExecutors.directExecutor())
        // Whichever of source and this timer settles first wins; the later set returns false.
        scheduler.schedule({
            // For example, kind 1 with millis 500 gives null after 500 ms if source is still
            // pending.
            if (kind == 1) completer.set(null) else completer.setException(TimeoutException("Timed out after $millis ms"))
        }, millis, TimeUnit.MILLISECONDS)
        return "TimeoutFuture[$source]"
    }
}
