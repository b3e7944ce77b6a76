package u1

import java.util.concurrent.Callable

/** Fetches a value with [loader]. */
class Fetcher(private val loader: Callable<*>) {
    /**
     * Whatever call throws reaches the caller. FetchTask turns it into a failed future.
     */
    fun fetch(): Any? = loader.call()
}
