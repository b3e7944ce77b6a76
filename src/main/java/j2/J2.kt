package j2

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object H_2 {
    private val background = Executors.newCachedThreadPool()

    /** The shared background executor. */
    @JvmStatic
    fun d(): Executor = background
}

object i6 {
    /** Wraps [t] as a failed Result. */
    @JvmStatic
    fun a(t: Throwable): Result<Any?> = Result.failure(t)
}

object m6 {
    /** Wraps a success reply as a one-element list. */
    @JvmStatic
    fun b(value: Any?): List<Any?> = listOf(value)
}
