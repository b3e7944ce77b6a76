package callbacks

/** Gets the outcome of a call to the Flutter API. */
fun interface ReplyCallback {
    /**
     * result holds the decoded reply, or a failure such as a BridgeError.
     */
    fun deliver(result: Result<*>)
}
