package T2

/** Told whether the Flutter side handled a key event. */
fun interface KeyEventResponseHandler {
    /**
     * handled tells whether the Flutter side took the key event.
     */
    fun onResponse(handled: Boolean)
}
