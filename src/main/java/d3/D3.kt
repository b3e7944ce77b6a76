package d3

import channels.MessageReply

/** Handles a message of a Flutter channel and sends its answer to [result]. */
interface MessageHandler {
    /**
     * The answer goes to result, not back as a return value.
     */
    fun onMessage(call: Any?, result: MessageReply)
}
