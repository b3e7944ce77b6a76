package O

import concurrent.FutureCompleter

/** A future that [set] completes through its completer [p]. */
class n_2 {
    var p: FutureCompleter? = null

    fun set(value: Any?) {
        p!!.set(value)
    }
}

/** A surface output whose close completes its close future through [r]. */
class p_2 {
    var r: FutureCompleter? = null

    fun close() {
        r?.set(null)
    }
}
