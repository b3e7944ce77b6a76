package T2

/** Told whether the Flutter side handled a key event. */
fun interface w_2 {
    fun d(handled: Boolean)
}
