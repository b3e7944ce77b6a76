package app.camera

import concurrent.FutureCompleter
import z.Z_2

/** The camera repository: its deinit completes [m], set under lock [i]. */
class p_2 {
    val i = Any()
    var m: FutureCompleter? = null

    fun deinit() {
        synchronized(i) {
            m?.set(null)
        }
    }
}

/** Kind 11 completes [completer] with the value of [fetcher], or fails it. */
class t_2(private val kind: Int, private val fetcher: u1.l_2, private val completer: FutureCompleter) : Runnable {
    override fun run() {
        try {
            completer.set(fetcher.fetch())
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}

/** A capture request in flight, by id [a]. */
class v_2(val a: Int)

/** The failure of the request [requestId]. */
class e(val requestId: Int, val error: Z_2)
