/*
 * Listener interfaces for a task's outcome: its value or its exception.
 */
package tasks

interface SuccessListener {
    fun onSuccess(value: Any?)
}

interface FailureListener {
    fun onFailure(exception: Exception?)
}
