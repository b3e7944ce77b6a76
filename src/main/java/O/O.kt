package O

import concurrent.FutureCompleter

/** A future that [set] completes through its [completer]. */
class SettableFuture {
    /**
     * Must be assigned before set is called; set throws NullPointerException while it is null.
     */
    var completer: FutureCompleter? = null

    fun set(value: Any?) {
        completer!!.set(value)
    }
}

/** A surface output whose close completes its close future through [closeCompleter]. */
class SurfaceOutput {
    var closeCompleter: FutureCompleter? = null

    fun close() {
        // Closing before closeCompleter is assigned does nothing.
        closeCompleter?.set(null)
    }
}
