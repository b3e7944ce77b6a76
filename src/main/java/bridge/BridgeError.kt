package bridge

/** An error that the Flutter side returned, or a channel failure. */
class BridgeError(val code: String, override val message: String?, val details: Any?) : Throwable(message)
