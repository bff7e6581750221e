package app.util2

/**
 * Wraps an outcome: Success fills only data, Error fills only message.
 */
sealed class Result<out T>(val data: T? = null, val message: String? = null) {

    class Success<out T>(data: T?) : Result<T>(data)

    class Error<out T>(errorMessage: String) : Result<T>(message = errorMessage)

}
