package j2

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object H_2 {
    private val background = Executors.newCachedThreadPool()

    /** The shared background executor. */
    @JvmStatic
    fun d(): Executor = background
}
