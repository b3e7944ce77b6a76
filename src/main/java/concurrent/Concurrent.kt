package concurrent

import com.google.common.util.concurrent.AbstractFuture
import java.util.concurrent.Executor

/** Starts the work that settles a future through [completer]; the return value labels the future. */
interface FutureResolver {
    fun startAction(completer: FutureCompleter): Any?
}

/** The future that a [FutureCompleter] settles; while pending, its toString shows the label. */
class CompleterFuture : AbstractFuture<Any?>() {
    @Volatile
    var label: Any? = null

    /**
     * Made public so that FutureCompleter and FutureAdapter can settle the future from outside.
     */
    public override fun set(value: Any?): Boolean = super.set(value)

    public override fun setException(throwable: Throwable): Boolean = super.setException(throwable)

    /**
     * Shown only while the future is pending. The label is whatever the resolver returned, for
     * example TimeoutFuture[...].
     */
    override fun pendingToString(): String = "tag=[$label]"
}

/** The settling side of a [CompleterFuture], handed to the task that produces its value. */
class FutureCompleter(val future: CompleterFuture) {
    /**
     * Returns false if the future is already settled or cancelled; the first outcome wins.
     */
    fun set(value: Any?): Boolean = future.set(value)

    fun setException(t: Throwable): Boolean = future.setException(t)

    /** Runs [runnable] on [executor] once the future is cancelled. */
    fun addCancellationListener(executor: Executor, runnable: Runnable) {
        // The listener runs on every completion, but only a cancellation runs runnable.
        future.addListener({ if (future.isCancelled) runnable.run() }, executor)
    }
}
