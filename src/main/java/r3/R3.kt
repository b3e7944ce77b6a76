package r3

object e {
    @JvmStatic
    fun b(array: Array<out Any?>): List<Any?> = array.asList()
}
