package functions

/** The block a caller hands in to run; it returns the future's value. */
fun interface BlockFunction {
    /**
     * A thrown exception fails the future with that exception, for example "boom".
     */
    fun invoke(): Any?
}
