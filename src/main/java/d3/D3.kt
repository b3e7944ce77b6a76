package d3

typealias n_2 = channels.MethodResult

/** Handles a message of a Flutter channel and sends its answer to [result]. */
interface b_2 {
    fun j(call: Any?, result: u1.e)
}

/** Takes the reply to a message sent on a Flutter channel. */
fun interface c_2 {
    fun s(reply: Any?)
}
