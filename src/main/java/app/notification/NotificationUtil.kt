/*
 * Talks to the push-notification backend, whose endpoint URLs are read from the "firebase" section
 * of the AuthClient environment. A caller first gets a token with authorizeWithPush. It then
 * passes that token to registerWithPush, which posts this device's details to pushURL and returns
 * the raw response body. parseResponse turns that body into the list of unacknowledged
 * notifications, and sendAckResponse later reports a single notification as handled to ackURL.
 * Each function builds a new AuthClient through createClient rather than receiving one, except
 * registerWithPush.
 */
package app.notification

import android.content.Context
import android.util.Log
import app.auth2.AuthClient
import com.velvetro.acframework.data.ACApplicationDef
import com.velvetro.acframework.data.ACNotification
import com.velvetro.acframework.data.auth.ACAuthorizationToken
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.util.Locale

/**
 * Looks up authURL in the environment's "firebase" JSON and hands it to the client. If the section
 * or key is missing, the lookup throws, the error is logged and null is returned without trying to
 * authorize.
 */
suspend fun authorizeWithPush(context: Context): ACAuthorizationToken? {
    val client = createClient(context)
    lateinit var authURL: String

    try {
        authURL = client.environment.additional
            .getJSONObject("firebase").getString("authURL")
    } catch (e: Exception) {
        Log.e("NotificationUtil", "authorizeWithPush()::failure to fetch authURL")
        e.printStackTrace()
        return null
    }
    return client.authorizeWithPush(authURL)
}

/**
 * Loads the application definition from the context on every call. The client id falls back to "0"
 * when the definition has none, and the environment comes from "ac_env.json".
 */
fun createClient(context: Context): AuthClient {
    val applicationDef = ACApplicationDef()
    applicationDef.load(context)
    return  AuthClient(context, applicationDef.client_id ?: "0", "ac_env.json")
}

/**
 * Any parsing failure is caught and logged, so the caller always gets a list and never an
 * exception. Notifications added before a failure are still returned, and a null response gives an
 * empty list.
 */
suspend fun parseResponse(response: String?): List<ACNotification> {
    var notifList = arrayListOf<ACNotification>()

    withContext(Dispatchers.IO) {
        if (response == null) return@withContext

        try {
            // Create a Json Object from response body string
            val data = Gson().fromJson(response, JsonObject::class.java)
            // The body must be a JSON object holding a "data" array. If "data" is missing, the
            // size check below fails and the general handler catches it.
            val messages = data.getAsJsonArray("data")
            if (messages.size() == 0) {
                Log.i("NotificationUtil", "No missed notifications")
                return@withContext
            }

            for (i in 0 until messages.size()) {
                // Every element must be a JSON object, or this cast throws and the remaining
                // messages are skipped.
                val currentMessage = messages[i] as JsonObject
                var messageAsNotification = ACNotification()
                if (currentMessage.has("notification_id")) {
                    messageAsNotification.messageId =
                        currentMessage["notification_id"].asString
                }

                if (currentMessage.has("notification_title")) {
                    messageAsNotification.title =
                        currentMessage["notification_title"].asString
                }

                if (currentMessage.has("notification_body")) {
                    messageAsNotification.message =
                        currentMessage["notification_body"].asString
                }

                if (currentMessage.has("notification_params")) {
                    // As with a pushed message's params, the value after "=" is the URL to open.
                    val params = currentMessage["notification_params"].asString
                    // Only the first "=" splits the string, so "link=a=b" gives "a=b". With no
                    // "=", indexOf returns -1 and the whole string is kept.
                    messageAsNotification.url = params.substring(params.indexOf("=") + 1)
                }

                if (currentMessage.has("sent")) {
                    messageAsNotification.sent =
                        currentMessage["sent"].asLong
                }

                if (currentMessage.has("send_at")) {
                    messageAsNotification.send_at =
                        currentMessage["send_at"].asLong
                }

                // A message is kept only when "ack" is present and equal to 0. A missing "ack" or
                // any other value drops the message even though its fields were filled.
                if (currentMessage.has("ack") && currentMessage["ack"].asInt == 0) {
                    notifList.add(messageAsNotification)
                }
            }
        } catch (ise: java.lang.IllegalStateException) {
            ise.printStackTrace()
            Log.e("NotificationUtil", "parseResponse():: Could not unwrap response")
        } catch (e: JsonSyntaxException) {
            Log.e(
                "NotificationUtil",
                "parseResponse():: Choked on the string -> json conversion,error occured sending post /devices"
            )
            e.printStackTrace()
        } catch (bige: Exception) {
            Log.e("NotificationUtil", "parseResponse():: Big error trying to parse /devices response")
            bige.printStackTrace()
        }
    }

    return notifList
}

/**
 * Returns the response body whatever the status code, because non-200 replies are only logged. It
 * returns null when the response has no body, and "" when the URL lookup, the request setup or the
 * call itself throws.
 */
suspend fun registerWithPush(authClient: AuthClient, context: Context, token: ACAuthorizationToken): String? {
    var result: String? = ""
    var pushURL: String
    try {
        pushURL = authClient.environment.additional.getJSONObject("firebase")
            .getString("pushURL")

        val firebaseToken: String? =
            context.getSharedPreferences("PushNotifications", 0).getString("FirebaseToken", "")

        withContext(Dispatchers.IO) {
            val JSON = "application/json; charset=utf-8".toMediaType()
            val client = OkHttpClient()
            val clientBody = JsonObject()
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionName = packageInfo.versionName
            // Only the first three characters are sent, e.g. "2.41.0" becomes "2.4". A shorter
            // version name throws here, and the outer handler logs it as a pushURL failure, so no
            // request is sent.
            val versionMajor = versionName.substring(0, 3)

            clientBody.addProperty("source_id", authClient.sourceId)
            // Converts the locale to hyphen form, e.g. en_US becomes en-US.
            clientBody.addProperty("lang", Locale.getDefault().toString().replace('_', '-'))
            clientBody.addProperty("name", authClient.deviceName)
            clientBody.addProperty("platform", "android")
            clientBody.addProperty("version", versionMajor)
            clientBody.addProperty("token", firebaseToken)
            clientBody.addProperty("client_id", authClient.clientId)
            val requestBody = RequestBody.create(JSON, clientBody.toString())

            val request = Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .addHeader("Authorization", "Bearer " + token.access_token)
                .url(pushURL)
                .post(requestBody)
                .build()

            val response: okhttp3.Response
            try {
                response = client.newCall(request).execute()
                // The body is read into result before the response is closed, because it can't be
                // read once the response is closed.
                result = response.body?.string()
                if (response.code != 200) {
                    Log.e("NotificationUtil", "registerWithPush()::Response code is " + response.code + " Response body is " + result)
                } else {
                    Log.i("NotificationUtil", "registerWithPush()::Response code is " + response.code)
                }
                response.close()
            } catch (e: Exception) {
                Log.e("NotificationUtil", "registerWithPush()::Could not send post to /devices")
                e.printStackTrace()
            }
        }
    } catch (e: Exception) {
        Log.e("NotificationUtil", "registerWithPush()::failure to fetch pushURL")
        e.printStackTrace()
    }
    return result
}

// Posts an acknowledgment for the given notification to the ackURL endpoint
fun sendAckResponse(scope: CoroutineScope, context: Context, messageId: String) {
    // Returns immediately: the work runs in the caller's scope, and failures are only logged,
    // never reported back.
    scope.launch {
        lateinit var ackURL: String
        withContext(Dispatchers.IO) {

            // A new token and a new client are obtained for every acknowledgment.
            val token = authorizeWithPush(context)
            val client = createClient(context)
            try {
                ackURL = client.environment.additional
                    .getJSONObject("firebase").getString("ackURL")

                val JSON  = "application/json; charset=utf-8".toMediaType()
                val httpClient = OkHttpClient()
                val clientBody = JsonObject()
                val sourceId: String = client.sourceId

                clientBody.addProperty("source_id", sourceId)
                clientBody.addProperty("notification_id", messageId)
                val requestBody = RequestBody.create(JSON, clientBody.toString())

                val request = Request.Builder()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .addHeader("Authorization", "Bearer " + token?.access_token)
                    .url(ackURL)
                    .post(requestBody)
                    .build()

                val response: okhttp3.Response
                try {
                    response = httpClient.newCall(request).execute()
                    Log.i("NotificationUtil", "sendAckResponse()::Response code is " + response.code)
                    response.close()
                } catch (e: Exception) {
                    Log.e("NotificationUtil", "Could not send post to /messages/ack")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
