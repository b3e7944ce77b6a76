package q2

/** Told of the exception a task failed with. */
interface OnFailureListener {
    /**
     * Unlike tasks.FailureListener, exception here is not nullable.
     */
    fun onFailure(exception: Exception)
}
