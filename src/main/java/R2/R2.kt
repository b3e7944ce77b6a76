package R2

/** Takes a result handed on by i3.ResultForwarder. */
fun interface ResultCallback {
    /**
     * ResultForwarder.forward calls this on its own thread, before it returns.
     */
    fun onResult(result: i3.CallResult)
}
