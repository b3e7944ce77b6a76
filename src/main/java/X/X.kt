// X.AudioSource stands in for the audio device: it keeps state, no hardware.
package X

import concurrent.FutureCompleter

/** An audio source: keeps whether it is released; works on [executor]. */
class AudioSource(val executor: java.util.concurrent.Executor) {
    @Volatile
    var released = false
}

/** Kind 1 releases an audio source, kind 18 updates a session's config; both then complete. */
class b_2(private val kind: Int, private val target: Any?, private val completer: FutureCompleter) : Runnable {
    override fun run() {
        // Any kind other than 1 is treated as a session update, so target must then be a
        // CameraSession.
        when (kind) {
            1 -> (target as AudioSource).released = true
            else -> {
                val session = target as s.CameraSession
                // Copies pendingConfig into sessionConfig and leaves pendingConfig as it was.
                session.sessionConfig = session.pendingConfig
            }
        }
        // Completes only after the state change, so waiters see the new state.
        completer.set(null)
    }
}
