package tasks

interface SuccessListener {
    fun onSuccess(value: Any?)
}

interface FailureListener {
    fun onFailure(e1: Exception?)
}
