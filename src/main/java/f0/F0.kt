package f0

import concurrent.FutureCompleter
import concurrent.FutureResolver

typealias i_2 = FutureCompleter

/** A [FutureResolver] whose start is [b]. */
interface j_2 : FutureResolver {
    fun b(completer: i_2): Any?

    override fun startAction(completer: FutureCompleter): Any? = b(completer)
}
