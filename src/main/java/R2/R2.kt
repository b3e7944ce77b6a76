package R2

/** Takes a result handed on by i3.f0_2. */
fun interface p_2 {
    fun a(result: i3.h)
}
