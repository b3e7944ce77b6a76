package G

import com.google.common.util.concurrent.ListenableFuture

/** The caller's next step of a future chain. */
fun interface r_2 {
    fun i(input: Any?): ListenableFuture<*>
}
