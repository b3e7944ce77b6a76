package d3

import channels.MessageReply

/** Handles a message of a Flutter channel and sends its answer to [result]. */
interface b_2 {
    fun j(call: Any?, result: MessageReply)
}
