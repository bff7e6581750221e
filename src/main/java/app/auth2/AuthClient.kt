package app.auth2

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.velvetro.acframework.ACEnvironment
import com.velvetro.acframework.data.auth.ACAuthenticationToken
import com.velvetro.acframework.data.auth.ACAuthorizationToken
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale

class AuthClient(ctx: Context, velveTroClientId: String, envFilename: String) {
    private var authorizationToken: ACAuthorizationToken? = null
    private var authenticationToken: ACAuthenticationToken? = null

    var errorMessage: String? = null
        private set
    private var lastResponseCode = 0

    // Installation ID in use
    var sourceId = ""
        private set

    // Device name
    var deviceName = ""
        private set

    // Authentication Server URL
    private var authServerUrl = ""

    // API Server Base URL
    var apiServerBase = ""
        private set

    // Push Auth Server URL
    private var pushAuthUrl = ""

    // Environment object
    val environment = ACEnvironment()

    // passed in client ID
    var clientId = ""
        private set

    // apps sha1 signature hash
    var appHash = ""
        private set

    // app ID (package name)
    var appId = ""
        private set

    init {
        clientId = velveTroClientId
        appHash = getSignatureHash(ctx)
        appId = ctx.packageName
        // This may create the installation file on first use, so construction performs disk I/O.
        sourceId = Installation.getId(ctx)
        deviceName = buildDeviceName()

        // environment.load is called twice, and apiServerBase is read after the first load. The
        // server URLs depend on the env file's base values ending with '/'.
        authServerUrl =
            environment.load(ctx, envFilename).authServerBase + "authenticate/client"
        apiServerBase = environment.apiServerBase
        // This throws if the loaded env has no "firebase" object or no "pushAtcUrl" key, which
        // makes construction fail.
        pushAuthUrl = environment.load(ctx, envFilename).additional.getJSONObject("firebase").getString(
            "pushAtcUrl"
        ) + "authenticate/client"
    }

    /**
     * Every failure path is logged and then swallowed, so callers get "" rather than an exception.
     */
    private fun getSignatureHash(ctx: Context?): String {
        var signatureHash = ""
        if (ctx != null) {
            val packageManager = ctx.packageManager
            val packageName = ctx.packageName
            var flags = PackageManager.GET_SIGNATURES
            // From API 28 onward, signing certificates are requested through signingInfo. Older
            // releases use the signatures array.
            if (Build.VERSION.SDK_INT >= 28) {
                flags = PackageManager.GET_SIGNING_CERTIFICATES
            }
            var packageInfo: PackageInfo? = null
            try {
                packageInfo = packageManager.getPackageInfo(packageName, flags)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            if (packageInfo != null) {
                val signatures = if (Build.VERSION.SDK_INT >= 28) {
                    packageInfo.signingInfo.apkContentsSigners
                } else {
                    packageInfo.signatures
                }
                // Only the first signer is hashed. An empty array leaves the hash as "".
                if (signatures.size > 0) {
                    val certStream = ByteArrayInputStream(signatures[0].toByteArray())
                    var certFactory: CertificateFactory? = null
                    try {
                        certFactory = CertificateFactory.getInstance("X509")
                    } catch (e: CertificateException) {
                        e.printStackTrace()
                    }
                    if (certFactory != null) {
                        var cert: X509Certificate? = null
                        try {
                            cert = certFactory.generateCertificate(certStream) as X509Certificate
                        } catch (e: CertificateException) {
                            e.printStackTrace()
                        }
                        if (cert != null) {
                            try {
                                val digest = MessageDigest.getInstance("SHA1")
                                val certBytes = cert.encoded
                                val signatureBytes = digest.digest(certBytes)
                                // This produces a SHA-1 digest of the DER-encoded certificate,
                                // formatted as 20 colon-separated hex pairs (59 characters).
                                signatureHash = formatHex(signatureBytes)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }
        return signatureHash
    }

    // buildDeviceName
    // Returns a display name for the device
    private fun buildDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // This avoids repeating the maker when the model string already contains it. The check is
        // case-sensitive.
        return if (model.contains(manufacturer)) model else "$manufacturer $model"
    }

    private suspend fun sendAuthorizationRequest(atzBaseURL: String) {
        withContext(Dispatchers.IO) {
            val client = OkHttpClient()
            val JSON = "application/json; charset=utf-8".toMediaType()

            val jMessage = JsonObject()

            // Create a JSON Object to be sent to the Server
            jMessage.addProperty("grant_type", "authorization_code")
            jMessage.addProperty("org_code", authenticationToken?.orgCode)
            jMessage.addProperty("authentication_token", authenticationToken?.access_token)
            jMessage.addProperty("app_key_hash", appHash)

            // RequestBody created using the JSONObject (toString of this)
            // and the content type
            val reqBody = jMessage.toString().toRequestBody(JSON)

            // Request created with the JSON Request Body
            val request = Request.Builder()
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .url(atzBaseURL)
                .post(reqBody)
                .build()
            try {
                val response = client.newCall(request).execute()
                lastResponseCode = response.code // save last response code
                Log.i(
                    TAG,
                    "authorizeWithPush():: Response code was " + response.code
                )
                // The body can be read only once. A null body makes parse fail, and the catch
                // below handles that.
                val responseStr = response.body?.string() // Read out Response string to be turned into JSON
                val jObj = JsonParser().parse(responseStr).asJsonObject
                // A missing "authorization" object or "access_token" field throws, and the generic
                // catch below handles it. In that case authorizationToken keeps its previous value
                // and errorMessage is left unchanged.
                if (jObj.getAsJsonObject("authorization")["access_token"].asString == "") {
                    Log.e(
                        TAG,
                        "authorizeWithPush():: empty token received"
                    )
                    errorMessage = "Empty Authentication Token"
                    authorizationToken = null
                } else {
                    authorizationToken = ACAuthorizationToken(jObj.toString())
                }
                // The response is only closed on the success path. If the parse throws, execution
                // skips this line.
                response.close()
            } catch (e: IOException) {
                Log.e(TAG, "authorizeWithPush()::Could not send authorize request")
                e.printStackTrace()
            } catch (e: Exception) {
                Log.e(TAG, "authorizeWithPush()::Big error trying to authorize")
                e.printStackTrace()
            }
        }
    }

    suspend fun authenticate(url: String): ACAuthenticationToken? {
        // Re-authentication happens when there is no token or when shouldntHaveExpired() returns
        // false. The token is cleared before the request, so a failed call returns null and does
        // not return the stale token.
        if (authenticationToken == null || !authenticationToken!!.shouldntHaveExpired()) {
            // Only need to authenticate if the authenticationToken is empty or expired.
            //	Else, just return existing authenticationToken
            authenticationToken = null
            withContext(Dispatchers.IO) {
                val client = OkHttpClient()
                val JSON = "application/json; charset=utf-8".toMediaType()

                //	Create Authentication Request JSON string.
                val jMessage = JsonObject()
                jMessage.addProperty("grant_type", "client")
                jMessage.addProperty("source_identifier", sourceId)
                jMessage.addProperty("client_id", clientId)
                jMessage.addProperty("app_key_hash", appHash)

                // RequestBody created using the JSONObject (toString of this) and the content type
                val reqBody = jMessage.toString().toRequestBody(JSON)

                // Build actual request
                val request = Request.Builder()
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .url(url)
                    .post(reqBody)
                    .build()
                try {
                    val response = client.newCall(request).execute()
                    lastResponseCode = response.code
                    Log.i(
                        TAG,
                        "authenticate():: Response code was " + response.code
                    )
                    val responseStr = response.body?.string() // Read out Response string to be turned into JSON
                    val jObj = JsonParser().parse(responseStr).asJsonObject
                    // A missing "authentication" object or field throws into the generic catch,
                    // which leaves authenticationToken null because it was cleared above.
                    if (jObj.getAsJsonObject("authentication")["access_token"].asString == "") {
                        Log.e(
                            TAG,
                            "authenticate():: empty token received"
                        )
                        errorMessage = "Empty Authentication Token"
                        authenticationToken = null
                    } else {
                        authenticationToken = ACAuthenticationToken(jObj.toString())
                    }
                    response.close()
                } catch (e: IOException) {
                    Log.e(TAG, "authenticate():: error = " + e.message)
                    Log.e(
                        TAG,
                        "src=$sourceId clnt=$clientId app=$appId hash=$appHash"
                    )
                    errorMessage = "failed to authenticate"
                } catch (e: Exception) {
                    Log.e(TAG, "Big error trying to authorize")
                    e.printStackTrace()
                }
            }
            return authenticationToken
        }
        return authenticationToken
    }

    suspend fun authorize(atzBaseURL: String): ACAuthorizationToken? {
        //	Authenticate if authenticationToken is empty or expired.
        if (authenticationToken?.shouldntHaveExpired() != true) {
            authenticate(authServerUrl)
        }

        // if auth token is still bad, then return null
        if (authenticationToken?.shouldntHaveExpired() != true) {
            Log.e(TAG, "authorize()::We tried to authenticate and we failed")
            return null
        }

        //	Check to see if authorization token is not set, or is set but bad / expired
        //		Authorize if authorizationToken is empty or expired
        if (authorizationToken?.shouldntHaveExpired() == true) // if all was good then return the saved authorization token.
        {
            return authorizationToken
        }
        authorizationToken = null
        // if we get here that means we're good to continue.
        // goto and do an HTTPRequest to authorize
        sendAuthorizationRequest(atzBaseURL)
        return authorizationToken
    }

    suspend fun authorizeWithPush(atzBaseURL: String): ACAuthorizationToken? {
        //	Authenticate if authenticationToken is empty or expired.
        if (authenticationToken?.shouldntHaveExpired() != true) {
            authenticate(pushAuthUrl)
        }

        // if auth token is still bad, then return null
        if (authenticationToken?.shouldntHaveExpired() != true) {
            return null
        }

        //	Check to see if authorization token is not set, or is set but bad / expired
        //		Authorize if authorizationToken is empty or expired
        if (authorizationToken?.shouldntHaveExpired() == true) // if all was good then return the saved authorization token.
        {
            return authorizationToken
        }
        authorizationToken = null
        // if we get here that means we're good to continue.
        // goto and do an HTTPRequest to authorize
        sendAuthorizationRequest(atzBaseURL)
        return authorizationToken
    }

    override fun toString(): String {
        return "clientId=$clientId appId=$appId appHash=$appHash sourceId=$sourceId"
    }

    fun clearAuthorizationToken() {
        authorizationToken = null
    }

    companion object {
        private val TAG = "ACAuthClient"

        // Formats bytes as upper-case hex pairs separated by ':'
        fun formatHex(arr: ByteArray?): String {
            // A null input yields "00", not an empty string.
            if (arr == null) return "00"
            val strBuilder = StringBuilder(arr.size * 2)
            for (i in arr.indices) {
                val hString = Integer.toHexString(arr[i].toInt())
                var hLength = hString.length
                var hoString = hString
                if (hLength == 1) {
                    hoString = "0$hoString"
                    hLength = hoString.length
                }
                // Integer.toHexString sign-extends negative bytes, so 0xAB becomes "ffffffab";
                // keeping the last two characters gives "ab". For example, bytes {0x0A, 0xFF}
                // become "0A:FF".
                if (hLength > 2) hoString = hoString.substring(hLength - 2, hLength)
                strBuilder.append(hoString.uppercase(Locale.getDefault()))
                if (i < arr.size - 1) strBuilder.append(':')
            }
            return strBuilder.toString()
        }
    }
}
