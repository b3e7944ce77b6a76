// Stands in for the Flutter workmanager plugin's BackgroundWorker, written from its callers here:
// it holds the completer of its work's future and completes it when the work ends.
package dev.fluttercommunity.workmanager

import concurrent.FutureCompleter

class BackgroundWorker {
    var h: FutureCompleter? = null

    /** Ends the work: its future completes with [success]. */
    fun onWorkEnd(success: Boolean) {
        h?.set(success)
    }
}
