package q2

interface f_2 {
    fun onFailure(exception: Exception)
}
