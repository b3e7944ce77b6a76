package channels

/** The reply a Flutter message channel hands back. */
fun interface MessageReply {
    fun onReply(value: Any?)
}

/** The result of a method call, sent back to Dart. */
interface MethodResult {
    fun success(value: Any?)

    /**
     * Reports a failure to Dart by code, message and details, instead of a value.
     */
    fun error(code: String, message: String?, details: Any?)
}
