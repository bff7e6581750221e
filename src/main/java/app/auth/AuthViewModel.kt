/*
 * Authenticates and authorizes the app against a backend and publishes the resulting access token
 * through LiveData, alongside helpers that read and write JSON files, preferring app-private
 * storage over bundled assets. Construction reads the client id, hashes the app's signing
 * certificate, loads or creates a persistent source id, and finally reads server bases in the init
 * block. The first access to tokenLiveData launches authorizeAsync, which runs authorize on the IO
 * dispatcher; authorize authenticates first when needed. authenticate and authorize share
 * authenticationToken, authorizationToken and orgCode, and authenticate must have stored a token
 * before authorize sends its request.
 */
package app.auth

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.notification.HttpClient
import app.auth2.AuthClient
import com.velvetro.acframework.ACApplication
import com.velvetro.acframework.data.auth.ACAuthenticationToken
import com.velvetro.acframework.data.auth.ACAuthorizationToken
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.json.JSONTokener

/**
 *  Manages hitting the backend to authenticate and authorize the app
 */
open class AuthViewModel(application: Application) : AndroidViewModel(application) {

    companion object {}

    private var authenticationToken: ACAuthenticationToken? = null
    protected var authorizationToken: ACAuthorizationToken? = null
        private set
    /**
     * These must stay declared above clientId: initializers run in textual order, and
     * fetchClientId reads applicationFileName while the object is still being built.
     */
    private val configFileName = "ac_env.json"
    private val applicationFileName = "application.json"

    /**
     * These three run file and package-manager work during construction, in this order; any of
     * them may fall back to "".
     */
    private val clientId: String = fetchClientId()
    private val appKeyHash: String = computeAppKeyHash()
    private val sourceId : String = loadSourceId()


    /**
     * Lazy, so nothing is requested until something first reads this; that first read also starts
     * authorization in viewModelScope, and later reads reuse the same instance without
     * re-authorizing.
     */
    val tokenLiveData: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
        .also {
            viewModelScope.launch {
                authorizeAsync()
            }
        }
    }

    /**
     * Starts as "" and is overwritten by the init block at the bottom, which must stay below these
     * declarations or these initializers would reset the values it loads.
     */
    private var authServerBase = ""

    private var apiServerBase = ""

    /**
     * Copied from the authentication token and sent with every authorize request; stays "" until
     * authenticate runs.
     */
    private var orgCode = ""


    private fun fetchClientId(): String {
        var ret = ""
        // Reads config/application.json from filesDir or assets; if it cannot be read or parsed,
        // id is null and "" is returned.
        val jsonObject = readJsonAsset("config", applicationFileName , "")
        val id = jsonObject?.getString("client_id")
        Log.e("CCAuthViewModel", id ?: "NO id FOUND!!" )
        return id ?: ret
    }


    private fun computeAppKeyHash(): String {
        var ret = ""

        var context: Context
        val app = getApplication<ACApplication>()
        val packageManager: PackageManager
        val packageName: String
        val flags: Int

        context = app.applicationContext
        packageManager = context.packageManager
        packageName = context.packageName
        // API 28 and later expose signers through signingInfo, so the flag passed must match the
        // field read below.
        flags = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }

        val packageInfo: PackageInfo? = try {
            packageManager.getPackageInfo(packageName, flags)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }

        // Every failure path in this method returns "", so authenticate then sends an empty
        // app_key_hash.
        if (packageInfo == null) {
            return ret
        }

        val signatures: Array<out Signature> = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            packageInfo.signingInfo.apkContentsSigners
        } else {
            packageInfo.signatures
        }
        if (signatures.isEmpty()) {
            return ret
        }
        // Only the first signer is used, even when several are present.
        val cert = signatures[0].toByteArray()
        val input: InputStream = ByteArrayInputStream(cert)
        var cf: CertificateFactory? = null
        try {
            cf = CertificateFactory.getInstance("X509")
        } catch (e: CertificateException) {
            e.printStackTrace()
        }
        if (cf == null) {
            return ret
        }
        var c: X509Certificate? = null
        try {
            c = cf.generateCertificate(input) as X509Certificate
        } catch (e: CertificateException) {
            e.printStackTrace()
        }
        if (c == null) {
            return ret
        }
        try {
            // SHA-1 over the full encoded certificate gives a 20-byte digest, which
            // AuthClient.formatHex turns into the string sent as app_key_hash.
            val md = MessageDigest.getInstance("SHA1")
            val publicKey = md.digest(c.encoded)
            ret = AuthClient.formatHex(publicKey)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ret
    }

    private fun loadSourceId() : String{
        var ret = ""
        val j = readJsonAsset("install", "sid.json", "")
        // A null result (file absent or unparseable) generates a random UUID and writes it to
        // install/sid.json in filesDir, so later launches read the same id back instead of
        // creating a new one.
        ret = if (j == null) {
                val sid = java.util.UUID.randomUUID().toString()
                val obj = JSONObject()
                obj.put("sourceId", sid)
                writeJsonAsset("install", "sid.json", "", obj)
                sid
            } else {
                j.getString("sourceId")
            }
        return ret
    }

    protected fun authenticate() {
        val client = HttpClient(authServerBase)
        Log.w("CCAuthViewModel", "appKeyHash=" + appKeyHash)

        // Blocking network call; callers run it off the main thread through authorizeAsync.
        val response = client.post("authenticate/client", mapOf(
                "grant_type" to "client",
                "source_identifier" to sourceId,
                "client_id" to clientId,
                "app_key_hash" to appKeyHash
            ), mapOf("Accept" to "application/json")
        )

        if (response.code != 200) {
            Log.e("CCAuthViewModel", "Authentication failed: ${response.code} : ${response.message} : ${response.body}")
        } else {
            Log.i("CCAuthViewModel", "Authenticated!")
        }
        // Always have an auth token
        authenticationToken = ACAuthenticationToken(response.body)
        // The token is built from the body even after a non-200 response, so orgCode may end up ""
        // when the body lacks it.
        orgCode = authenticationToken?.orgCode ?: ""

    }

    protected fun authorize() {
        //  See if we have one
        if (authenticationToken == null || !authenticationToken!!.shouldntHaveExpired()) {
            // Runs authenticate when no token is held or when shouldntHaveExpired returns false;
            // otherwise the stored token is reused.
            authenticate()
        }
        val client = HttpClient(authServerBase)
        val response = client.post("authorize", mapOf(
                "authentication_token" to authenticationToken?.access_token,
                "org_code" to orgCode,
                "grant_type" to "authorization_code"
            ), mapOf("Accept" to "application/json")
        )
        if (response.code != 200) {
            Log.e("CCAuthViewModel", "Authorization failed: ${response.code} : ${response.message} : ${response.body}")
        } else {

            // Only a 200 response replaces the token, so a failed call leaves any earlier
            // authorization in place.
            authorizationToken = ACAuthorizationToken(response.body)
            // postValue is used because this runs on an IO thread; the token is read from
            // authorization.access_token in the body JSON.
            tokenLiveData.postValue(response.getJson().getJSONObject("authorization").getString("access_token"))
            Log.i("CCAuthViewModel", "Authorized!")
        }

    }

    protected suspend fun authorizeAsync() {
        // Placeholder kept when no authorization token exists after authorize returns.
        var accessToken: String = "ERR: NULL TOKEN"
        withContext(Dispatchers.IO) {
            authorize()
            // Falls back to an earlier token's access_token if this round failed but a previous
            // one succeeded.
            accessToken = authorizationToken?.access_token ?: accessToken
        }

        // Runs after withContext returns to the launching dispatcher, the main thread for
        // viewModelScope, so a direct set is allowed; it follows the value already posted by
        // authorize.
        tokenLiveData.value = accessToken
    }

    /** Get a full directory path
     * @param directory (directory), ex: "issue"
     * @param lang - language directory, ex: "en"
     */
    fun buildDirectoryPath(directory: String, lang: String): String {
        // Blank parts are skipped: ("issue", "en") gives "issue/en/", ("issue", "") gives
        // "issue/", and ("", "") gives "".
        val sb = StringBuilder()

        if (!directory.isBlank()) {
            sb.append(directory)
            sb.append(File.separator)
        }

        // "en/"
        if (!lang.isBlank()) {
            sb.append(lang)
            sb.append(File.separator)
        }

        return sb.toString()
    }

    /** Get a full file path
     * @param directory (directory), ex: "issue"
     * @param filename (name of the file), ex: "issues.json"
     * @param lang - language directory, ex: "en"
     */
    fun buildFilePath(directory: String, filename: String, lang: String): String {
        // Example: ("issue", "issues.json", "en") gives "issue/en/issues.json"; with both
        // directory and lang blank the result is just the filename.
        val sb = StringBuilder()

        if (!directory.isBlank()) {
            sb.append(directory)
            sb.append(File.separator)
        }

        // "en/"
        if (!lang.isBlank()) {
            sb.append(lang)
            sb.append(File.separator)
        }

        // "issues.json"
        sb.append(filename)

        return sb.toString()
    }

    /** Get a full API server base path (from the environment file)
     * @return string with path
     */
    protected val apiServerBaseValue: String
        get() = apiServerBase

    /**
     *read filename file as ByteArray (InputStream)
     * @param directory - directory, ex: "issue"
     * @param filename - name of the file, ex: "issues.json"
     * @param lang - language directory, ex: "en"
     */
    fun readAsset(directory: String, filename: String, lang: String): ByteArray {
        // Reusable 4096-byte chunk buffer; the output stream grows to hold files of any size.
        val bytes = ByteArray(4096)

        getApplication<ACApplication>().let { app ->

             val fullAssetPath: String = buildFilePath(directory, filename, lang)

            // check in local first
            val localFile = File(app.applicationContext.filesDir, fullAssetPath)
            // A file written by writeAsset under filesDir overrides the bundled asset at the same
            // relative path.
            val inStream: InputStream = if (localFile.exists()) {
                FileInputStream(localFile)
            } else {
                // fall back to asset
                val fullAssetPath: String = buildFilePath(directory, filename, lang)
                // Throws when neither copy exists; readJsonAsset catches this and returns null.
                app.assets.open(fullAssetPath)
            }

            // read all the bytes into our bytes array
            val byteArrayOutputStream = ByteArrayOutputStream()
            var length: Int
            // read returns -1 at end of stream; only the first length bytes of each chunk are
            // copied.
            while (inStream.read(bytes).also { length = it } != -1) {
                byteArrayOutputStream.write(bytes, 0, length)
            }
            inStream.close()
            val result = byteArrayOutputStream.toByteArray()
            return result
        }
    }

    /**
     *gets filename as String
     * @param directory - directory, ex: "issue"
     * @param filename - name of the file, ex: "issues.json"
     * @param lang - language directory, ex: "en"
     */
    fun readJsonAsset(directory: String, filename: String, lang: String): JSONObject? {
        var obj: JSONObject? = null
        try {
            val buf = readAsset(directory, filename, lang)
            // A top-level JSON array or scalar fails the cast and is caught, so only objects are
            // returned.
            obj = JSONTokener(String(buf)).nextValue() as JSONObject
        } catch (e: Exception) {

            // All failures, including a missing file, end here and yield null rather than
            // throwing.
            Log.e("CCAuthViewModel", "getJSONAsset error:: ${e.message}")
        }
        return obj
    }


    /**
     *writes bytes to a filename as ByteArray (OutputStream)
     * @param directory - directory, ex: "issue"
     * @param filename - name of the file, ex: "issues.json"
     * @param lang - language directory, ex: "en"
     */
    fun writeAsset(directory: String, filename: String, lang: String, bytes: ByteArray) {
        getApplication<ACApplication>().let { app ->
            // make directory if it doesnt exist
            val directorypath: String = buildDirectoryPath(directory, lang)
            // Creates the directory chain under filesDir first so the file can be created inside
            // it.
            val dir = File(app.applicationContext.filesDir, directorypath)
            dir.mkdirs()

            // create the file
            val fullAssetPath: String = buildFilePath(directory, filename, lang)
            val file = File(app.applicationContext.filesDir, fullAssetPath)
            // Leaves an existing file in place; the FileOutputStream below truncates it, so writes
            // replace content.
            file.createNewFile()
            // writes the file
            val out = FileOutputStream(file)
            out.write(bytes)
            out.close()
        }
    }

    /**
     *writes filename a file with String as ByteArray (OutputStream)
     * @param directory - directory, ex: "issue"
     * @param filename - name of the file, ex: "issues.json"
     * @param lang - language directory, ex: "en"
     * @param obj - object to write, ex: JSONObject(jsonEncoded)
     */
    fun writeJsonAsset(directory: String, filename: String, lang: String, obj: JSONObject?) {
        // A null object is ignored and nothing is written.
        if (obj != null )
            try {
                val ret = obj.toString()
                writeAsset(directory, filename, lang, ret.toByteArray())

            } catch (e: Exception) {
                Log.e("CCAuthViewModel", "putJSONAsset error:: ${e.message}")
            }

    }

    /**
     * Lets subclasses replace the base loaded from the config file; it takes effect on the next
     * authenticate or authorize call.
     */
    protected fun setAuthServerBase(base: String) {
        authServerBase = base
    }

    protected fun setApiServerBase(base: String) {
        apiServerBase = base
    }

    init {
        // Reads config/ac_env.json; if it is missing or unparseable, both bases stay "".
        val obj = readJsonAsset("config", configFileName , "")
        authServerBase = obj?.getString("authServerBase") ?: ""
        apiServerBase = obj?.getString("apiServerBase") ?: ""
    }
}
