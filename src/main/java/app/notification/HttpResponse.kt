package app.notification

import org.json.JSONObject
import org.json.JSONTokener

/**
 * Custom class for storing HttpResponses from an [HttpClient]
 * For each request, three values are given:
 *   * HTTP_CODE -> int
 *   * MESSAGE -> String
 *   * BODY -> String
 *
 */
class HttpResponse(
    var code: Int = HttpResponse.Companion.DEFAULT_CODE,
    var message: String = "",
    var body: String = ""
) {


    /**
     * Attempts to extract the Response Body as a JSONObject.
     * If unsuccessful, returns with a [JSONObject] reporting the error as object-error
     */
    fun getJson(): JSONObject {
        var response: JSONObject
        try {
            // A body whose top level is not a JSON object, such as an array or an empty string,
            // fails the cast and ends up in the catch.
            response = JSONTokener(body).nextValue() as JSONObject
        } catch (e: Exception) {
            e.printStackTrace()
            // Parse failures never throw to the caller; the exception message is returned under
            // the "object-error" key instead.
            response = JSONObject().put("object-error", e.message)
        }
        return response
    }

    /**
     * Returns a String representation of this HttpResponse
     * @return String code, message, body
     */
    override fun toString(): String {
        // Fields are joined by single spaces, e.g. code 200, message OK and body {} give "200 OK
        // {}".
        return "${this.code} ${this.message} ${this.body}"
    }

    // Constants
    companion object {
        private val TAG = "HttpResp"
        /**
         * Zero stays the code when no response status was ever read, as when the connection could
         * not be opened.
         */
        private val DEFAULT_CODE = 0
        private val HTTP_OK = 200
        private val HTTP_BAD_REQUEST = 400
        private val HTTP_UNAUTHORIZED = 401
        private val HTTP_FORBIDDEN = 403
        private val HTTP_NOT_FOUND = 404
        private val HTTP_SERVER_ERROR = 500
    }
}
