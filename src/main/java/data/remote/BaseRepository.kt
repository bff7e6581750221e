package data.remote

import app.util2.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.nio.charset.Charset
import retrofit2.HttpException
import retrofit2.Response

/**
 * Subclasses route every network call through safeApiCall so failures arrive as Resource.Error
 * instead of exceptions.
 */
abstract class BaseRepository {

    /**
     * makes the api call on the IO dispatcher and wraps the outcome in a [Resource]
     */


    suspend fun <T> safeApiCall(apiToBeCalled: suspend () -> Response<T>): Result<T> {


        // Runs the call and body reading on the IO dispatcher so callers may invoke this from the
        // main thread.
        return withContext(Dispatchers.IO) {
            // block of code to run on the IO dispatcher
            try {
                val response = apiToBeCalled()

                // if api call is success, return the non-null body and use "!!" of kotlin for its non-nullability
                if (response.isSuccessful) {


                    // A successful response with a null body, such as an empty 204 reply, throws
                    // here and is turned into the generic error by the last catch.
                    Result.Success(response.body()!!)
                } else {
                    var errorString = "could not read error string"
                    // use closes the error body stream even if reading fails; a null stream leaves
                    // the "byte read failed" text.
                    response.errorBody()?.byteStream().use { stream ->
                        errorString = stream
                            ?.readBytes()
                            ?.let { String(it, Charset.defaultCharset()) }
                            ?: "byte read failed"
                    }
                    // else return the failure with the text of the error body
                    Result.Error(errorString)
                }
            } catch (e: HttpException) {
//                 return the exception message if there is any, or else return a custom error.
                Result.Error(
                    e.message ?: "Something went wrong"
                )
            } catch (e: IOException) {
                // return a custom message to the users for I/O failures such as a missing network connection
                Result.Error(
                    "Please check your network connection"
                )
            } catch (e: Exception) {
                // for any other exception, return a custom message
                Result.Error(
                    "Something went wrong"
                )
            }


        }




    }
}
