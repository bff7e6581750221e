/*
 * Wraps HttpsURLConnection to send requests to paths under a fixed base address and collect each
 * outcome into an HttpResponse. POST builds a flat JSON object of string values, serializes it
 * through sendJson and hands it to sendWithBody, while GET goes straight to send. Both senders set
 * timeouts, an optional bearer authorization header and the caller's headers before connecting.
 * When an exception occurs they read the connection's error stream, so HTTP error bodies still
 * reach the caller. send throws when the address cannot be built or opened, whereas sendWithBody
 * then returns an empty response.
 */
package app.notification

import android.util.Log
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Custom class for simplifying standard HTTPS requests.
 *
 * Every request path is appended to the base URL given on construction.
 */
class HttpClient(
    private val baseURI: String
) {

    companion object

    /**
     * Sends a POST request whose JSON body holds every entry of [params] as a string
     */
    fun post(
        urlExtension: String,
        params: Map<String?, Any?>,
        headers: Map<String?, String?>?
    ): HttpResponse {
        val paramBundle = JSONObject()
        // Every value is stored through toString, so 5 becomes "5" and a null value becomes the
        // text "null"; nested maps or lists arrive as plain text rather than JSON structure.
        for (param in params.keys) {
            paramBundle.put(param, params.get(param).toString())
        }
        return sendJson("POST", null, urlExtension, paramBundle, headers)
    }

    /**
     * Convenience overload for requests that carry no bearer token.
     */
    fun get(path: String, headers: Map<String?, String?>?): HttpResponse? {
        return get(null, path, headers)
    }


    fun get(
        bearerToken: String?, urlExtension: String,
        headers: Map<String?, String?>?
    ): HttpResponse? {
        return send("GET", bearerToken, urlExtension, headers)
    }


    /*
     * Generic Send function for GET and DELETE Requests
     */
    fun send(
        method: String, bearerToken: String?, urlExtension: String,
        headers: Map<String?, String?>?
    ): HttpResponse {
        var url: URL? = null
        var conn: HttpsURLConnection
        val resp = HttpResponse()
        try {
            // Spaces in the path become plus signs, so "/search?q=a b" is requested as
            // "/search?q=a+b"; sendWithBody makes no such replacement.
            url = URL(("$baseURI$urlExtension").replace(' ', '+'))
            conn = url.openConnection() as HttpsURLConnection
        } catch (e: Exception) {
            // A malformed address and a non-HTTPS connection (whose cast fails) both surface as
            // this one exception, and the original cause is not attached.
            throw Exception("HTTP Was null")
        }
        var _msg = ""
        var is_stream: InputStream?
        try {
            conn.requestMethod = method
            // Both timeouts are in milliseconds, so 360000 allows six minutes for connecting and
            // for each read.
            conn.readTimeout = 360000
            conn.connectTimeout = 360000
            conn.setDoInput(true)

            if (bearerToken != null) conn.setRequestProperty(
                "authorization",
                "Bearer $bearerToken"
            )
            if (headers != null) for (key in headers.keys) {
                val value = headers.get(key)
                conn.setRequestProperty(key, value)
            }

            conn.connect()
            // For status codes of 400 and above, getInputStream throws an IOException and control
            // moves to the catch block. The code and message are therefore recorded here only for
            // successful responses.
            is_stream = conn.inputStream
            resp.code = conn.responseCode
            if (conn.responseMessage != null) resp.message = conn.responseMessage
            _msg = readStream(is_stream)
            resp.body = _msg
            is_stream.close()
        } catch (e: Exception) {
            _msg = ""
            try {
                // The error stream is null when the server sent no error body or no connection was
                // made, and the body then stays empty.
                is_stream = conn.errorStream
                if (is_stream != null) {
                    _msg = readStream(is_stream)
                        ?: "ERROR_MESSAGE_NULL in sendGetDelete - catch"
                    is_stream.close()
                }
                // If no response was ever received, reading the code throws again. The inner catch
                // then keeps the default code and stores that exception's message as the body.
                resp.code = conn.responseCode
                if (conn.responseMessage != null) resp.message = conn.responseMessage
                resp.body = _msg
            } catch (ed: Exception) {
                _msg =
                    ed.message ?: "ERROR_MSG_NULL in sendGetDelete - catch - catch"
                resp.body = _msg
            }
        }
        return resp
    }

    /**
     * Sends [body] as a JSON string
     */
    private fun sendJson(
        httpMethod: String?, bearerToken: String?, relativeURL: String?,
        body: JSONObject,
        headerParams: Map<String?, String?>?,
    ): HttpResponse {
        val body_str = body.toString()
        return sendWithBody(httpMethod, bearerToken, relativeURL, body_str, headerParams)
    }

    /**
     * Reads the whole stream as UTF-8 text; a null stream gives an empty string
     * @param istm InputStream to read
     */
    private fun readStream(istm: InputStream?): String {
        // Characters are appended one at a time until read returns -1 at the end of the stream.
        val sb = StringBuilder()
        var ch: Int
        if (istm != null) {
            val reader = BufferedReader(InputStreamReader(istm, Charsets.UTF_8))
            while ((reader.read().also { ch = it }) != -1) {
                sb.append(ch.toChar())
            }
        }
        return sb.toString()
    }

    /**
     * Sends [json] as the request body; on failure the error stream is read instead
     */
    private fun sendWithBody(
        method: String?, bearerToken: String?, urlExtension: String?,
        json: String,
        headers: Map<String?, String?>?

    ): HttpResponse {
        val resp = HttpResponse()

        var url: URL? = null
        var conn: HttpsURLConnection
        try {
            url = URL(baseURI + urlExtension)
            Log.e("authview", url.toString())
            conn = url.openConnection() as HttpsURLConnection

        } catch (e: Exception) {
            // A bad address or a failed open returns a response that still holds HttpResponse's
            // default code and an empty message and body.
            return resp
        }
        var is_stream: InputStream?
        try {
            conn.setDoInput(true)
            conn.setDoOutput(true)
            conn.requestMethod = method
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            conn.readTimeout = 360000
            conn.connectTimeout = 360000

            if (bearerToken != null) conn.setRequestProperty(
                "authorization",
                "Bearer $bearerToken"
            )
            if (headers != null) for (key in headers.keys) {
                val value = headers.get(key)
                conn.setRequestProperty(key, value)
            }
            // The body must be fully written and closed before responseCode is read, because
            // asking for the response completes the request and the output stream can no longer be
            // written.
            conn.connect()

            val wr = OutputStreamWriter(conn.outputStream, "UTF-8")
            wr.write(json)
            wr.flush()
            wr.close()

            resp.code = conn.responseCode
            // As in send, a status of 400 or more makes this call throw, and the catch block then
            // fills the body from the error stream.
            is_stream = conn.inputStream
            if (conn.responseMessage != null) resp.message = conn.responseMessage
            resp.body = readStream(is_stream) ?: ""
            is_stream.close()

        } catch (e: Exception) {
            try {
                is_stream = conn.errorStream
                var _msg = ""
                if (is_stream != null) {
                    _msg =
                        readStream(is_stream)
                            ?: "ERROR_MSG_NULL in sendPutPost - catch"
                    is_stream.close()
                } else _msg =
                    "unable to create error stream for: " + e.message
                resp.code = conn.responseCode
                if (conn.responseMessage != null) resp.message = conn.responseMessage
                resp.body = _msg
            } catch (ea: Exception) {
                val msg = ea.message ?: "ERROR_MSG_NULL in sendPutPost - catch - catch"
                resp.body = msg
            }
        }
        return resp
    }


}
