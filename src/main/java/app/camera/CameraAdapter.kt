package app.camera

import results.Payload
import sharing.SharingSession

/** Joins a [sharing] session to [consumer], which gets each processing result. */
class CameraAdapter(val sharing: SharingSession, private val consumer: (Payload?) -> Unit) {
    fun handle(result: Payload?) {
        // Null results are passed on as well, so consumer must accept null.
        consumer(result)
    }
}
