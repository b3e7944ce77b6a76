package u1

import java.util.concurrent.Callable

typealias e = d3.c_2

/** Fetches a value with [loader]. */
class l_2(private val loader: Callable<*>) {
    fun fetch(): Any? = loader.call()
}
