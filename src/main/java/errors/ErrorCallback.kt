/*
 * Receives an error reported as a code, message and optional details.
 */
package errors

fun interface ErrorCallback {
    fun onError(code: String, message: String, details: Any?)
}
