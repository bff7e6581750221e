/*
 * Checks whether newer downloadable content exists for the host activity and, when it does,
 * fetches and installs it. requestUpdate runs an authorization request on the IO dispatcher and
 * keeps the returned token. fetchApp then loads the app description, saves it as cc/app.json and
 * asks shouldUpdate whether a different version is needed. A positive answer leads to
 * fetchPartialZip, which stores and unzips the archive through an ApiContentProvider. A failed
 * download writes the starting app object back over app.json; a minimum-version gate can instead
 * turn an update into a store dialog.
 */
package app.dalvezo

import android.content.Intent
import android.net.Uri
import android.util.Log

import app.auth2.AuthClient

import app.dalvezo.content.ApiContentProvider

import com.afollestad.materialdialogs.MaterialDialog

import app.host2.CCHostActivity
import com.pelrolin.myach.R.string as StringIds

import app.util.AssetUtil
import app.util2.IdGenerator

import com.velvetro.acframework.data.auth.ACAuthorizationToken
import com.velvetro.ccframework.dalvezo.model.data.DALVEZODataApp
import com.velvetro.ccframework.dalvezo.model.data.DALVEZODataVer

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The instance holds mutable state: authToken and currentApp are filled by earlier callbacks and
 * read by later ones, so the steps must run in the order requestUpdate, fetchApp, fetchPartialZip.
 */
class DALVEZOOrchestrator(

        private val acAuthClient: AuthClient,
        private val ccHost: CCHostActivity,
        private val startingAppObject: DALVEZODataApp

) {

    /**
     * Shared by both fetch methods; each call builds its own client from it.
     */
    private val clientBuilder : OkHttpClient.Builder

    /**
     * Carries the verdict from shouldUpdate and decideUpdateBehavior back to fetchApp, which
     * either downloads targetId or shows dialog.
     */
    inner class UpdateBehavior {

        /**
         * Only ever set through a constructor, because the setters are private.
         */
        internal var isShouldUpdate = false
            private set
        /**
         * Stays 0 when the dialog constructor is used.
         */
        internal var targetId = 0
            private set
        /**
         * Stays null unless the locale branch of shouldUpdate picks a new locale; fetchApp then
         * falls back to the host's dalveZo.
         */
        internal var contentProvider: ApiContentProvider? = null
            private set
        /**
         * Set only when the running build is below the minimum version, and then paired with
         * isShouldUpdate false.
         */
        internal var dialog : MaterialDialog? = null
            private set

        internal constructor(shouldUpdate: Boolean, targetId: Int) {
            this.isShouldUpdate = shouldUpdate
            this.targetId = targetId
        }

        internal constructor(shouldUpdate: Boolean, targetId: Int, tmpContentProvider: ApiContentProvider) {
            this.isShouldUpdate = shouldUpdate
            this.targetId = targetId
            this.contentProvider = tmpContentProvider
        }

        /**
         * A call like UpdateBehavior(false, null) resolves here, since null cannot be an Int, so
         * it means "no update, no dialog".
         */
        internal constructor(shouldUpdate: Boolean, builder: MaterialDialog?) {
            this.isShouldUpdate = shouldUpdate
            this.dialog = builder
        }

    }

    init {

        val logging = HttpLoggingInterceptor()
        // At Level.NONE the interceptor logs nothing, so request and response bodies stay out of
        // logcat.
        logging.level = HttpLoggingInterceptor.Level.NONE
        clientBuilder = OkHttpClient.Builder()
        clientBuilder.addInterceptor(logging)

    }

    /**
     * Set in the requestUpdate callback and read later inside fetchApp's response callback to
     * authorize the zip request.
     */
    private var authToken : ACAuthorizationToken? = null
    /**
     * Set by fetchApp from the server reply; shouldUpdate and decideUpdateBehavior read it, and
     * with it null shouldUpdate returns no update.
     */
    private var currentApp : DALVEZODataApp? = null

    /**
     * Passes updateBehavior through only when the installed app version is at or above
     * minVerForUpdate. Otherwise it turns the update into an optional prompt. Example: host "2.0",
     * minimum "2.1", live version "2.3" gives a store dialog. With a live version of "2.0", the
     * result is a plain no-update.
     */
    private fun decideUpdateBehavior(updateBehavior: UpdateBehavior, minVerForUpdate: String?): UpdateBehavior {

        // No minimum means no update at all, not an unconditional one.
        if (minVerForUpdate == null) {
            return UpdateBehavior(false, null)
        }

        if (IdGenerator.compareVersions(ccHost.getAppVersionName(), minVerForUpdate) >= 0) {
            // This app version meets the required minimum, no need to alert...
            // Just let the update behavior go through...
            return updateBehavior
        }

        // Any exception while reading the nested live version is treated like a missing version.
        val appVer: String? = try {
            currentApp?.live_app_ver_and_def?.versionString
        } catch (e: Exception) {
            null
        }

        if (appVer == null) {
            return UpdateBehavior(false, null)
        }

        // The running app is outdated...
        if (IdGenerator.compareVersions(appVer, minVerForUpdate) >= 0) {

            // We must show a dialog...

            val dialog = MaterialDialog(ccHost)
            dialog.title(StringIds.updateTitle)
            dialog.message(StringIds.updateMessage)

            dialog.negativeButton(StringIds.cancelButton) {
            }

            // Tries the market: scheme first; if starting that activity throws, it retries with
            // the web store page for the same package.
            dialog.positiveButton(StringIds.updateButton) {
                val packageName = ccHost.packageName
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("market://details?id=" + packageName)
                try {
                    ccHost.startActivity(intent)
                } catch (anfe: Exception) {
                    intent.data = Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)
                    ccHost.startActivity(intent)
                }
            }

            // The update flag is false, so fetchApp shows this dialog instead of downloading
            // content the running build does not support.
            return UpdateBehavior(false, dialog)

        } else {

            // The running app does not meet the minimum version requirements to perform the update...
            // But it also does't meet the requirements for displaying an alert...

            return UpdateBehavior(false, null)

        }

    }

    /**
     * Requests the app description for clientId and parses it with a Gson-backed Retrofit
     * instance. The result drives the update decision, all inside the asynchronous callback.
     */
    private fun fetchApp(authHeader: String, clientId: String) {

        val retrofit = Retrofit.Builder()
            .baseUrl(acAuthClient.apiServerBase)
            .addConverterFactory(GsonConverterFactory.create())
            .client(clientBuilder.build())
            .build()

        val service = retrofit.create(DALVEZOService::class.java)
        val call = service.getApp(authHeader, clientId)

        call.enqueue(object : Callback<ResponseBody> {

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                if (response.isSuccessful) {

                    Log.d(TAG, "getApp():: server contacted and replied with success")

                    val app = try {

                        // The payload sits under the "data" key. A null body or a missing key ends
                        // with an empty JSONObject passed to DALVEZODataApp, while a parse
                        // exception aborts the whole update.
                        val jo = AssetUtil.parseJsonObject(response.body()?.string())?.getJSONObject(API_DATA_KEY_DATA)
                        DALVEZODataApp(jo ?: JSONObject()).also {
                            Log.d(TAG, "${it.toJSON()}")
                        }

                    } catch (jsonException: Exception) {

                        jsonException.printStackTrace()
                        return

                    }

                    // Stored before shouldUpdate runs, since shouldUpdate and decideUpdateBehavior
                    // read currentApp rather than a parameter.
                    currentApp = app

                    // Overwrites the saved description now; fetchPartialZip writes
                    // startingAppObject back if the download fails.
                    currentApp?.save(ccHost, "cc", "app.json")

                    // Without a current version on the host there is nothing to compare, so no
                    // update or dialog follows.
                    ccHost.getDalveZo()?.ver?.let { currVersion ->

                        val mBehavior = shouldUpdate(currVersion)

                        if (mBehavior.isShouldUpdate) {
                            // Only the locale-change branch supplies its own provider; every other
                            // update writes through the host's current dalveZo.
                            fetchPartialZip("Bearer ${authToken?.access_token}", mBehavior.targetId.toString(), currVersion.id.toString(), mBehavior.contentProvider ?: ccHost.getDalveZo())
                        } else {
                            // Might be a dialog
                            try {
                                mBehavior.dialog?.show() // Or do absolute nothing if no dialog...
                            } catch (e: Exception) {}
                        }

                    }

                } else {
                    Log.e(TAG, "getApp():: server contacted and replied with failure")
                }

            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.e(TAG, "getApp()::onFailure()")
            }

        })

    }
    /**
     * Downloads the archive for targetId relative to verId with no converter, so the raw
     * ResponseBody reaches downloadZip.
     */
    private fun fetchPartialZip(authHeader: String, targetId: String, verId: String, contentProvider: ApiContentProvider?) {

        val retrofit = Retrofit.Builder()
            .baseUrl(acAuthClient.apiServerBase)
            .client(clientBuilder.build())
            .build()

        val service = retrofit.create(DALVEZOService::class.java)
        val call = service.getPartialZip(authHeader, targetId, verId)

        call.enqueue(object : Callback<ResponseBody> {

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                if (response.isSuccessful) {

                    Log.d(TAG, "getPartialZip():: server contacted and has file")

                    // Runs on Retrofit's callback thread and reads the whole body into memory
                    // before writing it.
                    val result = downloadZip(response.body(), contentProvider)

                    Log.d(TAG, "getPartialZip():: file download was a success? $result")

                    if (result) {

                        // Success ends here, so the fetched app.json saved by fetchApp stays in
                        // place.
                        ccHost.showRetryDialog()

                        return

                    }

                } else {

                    Log.d(TAG, "getZip():: server contact failed")

                }

                // Every path that does not succeed lands on this save or the one in onFailure,
                // restoring the starting app description.
                startingAppObject.save(ccHost, "cc", "app.json")

            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.e(TAG, "error")
                startingAppObject.save(ccHost, "cc", "app.json")
            }

        })

    }

    /**
     * Runs three checks in order, and the first that finds a target version id other than 0 wins.
     * First, outside public production, a version status that differs from the host's version
     * flag. Second, a locale change between the starting and fetched app. Third, an id or
     * modification mismatch in the current language. Each hit goes through decideUpdateBehavior;
     * everything else returns UpdateBehavior(false, 0).
     */
    private fun shouldUpdate(currentVersion: DALVEZODataVer) : UpdateBehavior {

        Log.i(TAG, "shouldUpdate():: currentVersion.getModified=" + currentVersion.modified)

        Log.i(
            TAG,
            "currentVersion.getStatus()=" + currentVersion.status + " ccHost.getVerFlag()=" + ccHost.getDalveZoVersion()
        )

        currentApp?.let { app ->

            if (!ccHost.isPubProd() && currentVersion.status != ccHost.getDalveZoVersion()) {

                // Looks up the host's current language but asks for the version matching the
                // host's flag rather than the current status.
                val foundLanguage = app.findLanguage(ccHost.getDalveZo()?.apiLangCode)

                val foundId = when (foundLanguage) {
                    null -> 0
                    else -> foundLanguage.findVerIdByStatus(ccHost.getDalveZoVersion() ?: "")
                }

                if (foundId != 0) {

                    Log.i(TAG, "shouldUpdate():: returning true (ver_flag)")

                    return decideUpdateBehavior(
                        UpdateBehavior(true, foundId),
                        foundLanguage?.findAppVer(ccHost.getDalveZoVersion() ?: "")
                    )

                } else {

                    Log.e(TAG, "shouldUpdate():: returning false for foundId == 0")

                }

            }

            // Compares the locale chosen for the starting app with the one chosen for the fetched
            // app.
            if (ccHost.selectLocale(startingAppObject)?.dalvezo_locale != ccHost.selectLocale(app)?.dalvezo_locale) {

                val foundLanguage = app.findLanguage(ccHost.selectLocale(app)?.dalvezo_locale)

                val foundId = when (foundLanguage) {
                    null -> 0
                    else -> foundLanguage.findVerIdByStatus(currentVersion.status)
                }

                if (foundId != 0) {

                    Log.i(TAG, "shouldUpdate():: returning true (LocaleMatched)")

                    // The new provider targets the new locale, so the archive is written there
                    // instead of into the host's current dalveZo.
                    return decideUpdateBehavior(
                        UpdateBehavior(
                            true,
                            foundId,
                            ApiContentProvider(ccHost.selectLocale(app)?.dalvezo_locale ?: "", ccHost)
                        ),
                        foundLanguage?.findAppVer(currentVersion.status)
                    )

                } else {

                    Log.e(TAG, "shouldUpdate():: returning false for foundId == 0")

                }

            }

            val foundLanguage = app.findLanguage(
                ccHost.getDalveZo()?.apiLangCode
            )

            if (foundLanguage != null) {

                val foundId = foundLanguage.findVerIdByStatus(currentVersion.status)

                // No version exists for the current status in this language; an update can still
                // target the current id if the language knows it under some status.
                if (foundId == 0) {

                    // Example: not previous or public production, status other than "50_CL_QA", id
                    // 12 listed under status S. Then the update re-fetches id 12, gated by the app
                    // version of S.
                    if (!(ccHost.isPrevProd() && currentVersion.status == "50_CL_QA") && !ccHost.isPubProd() && foundLanguage.findVerStatusById(currentVersion.id) != null) {
                        return decideUpdateBehavior(
                            UpdateBehavior(true, currentVersion.id),
                            foundLanguage.findAppVer(foundLanguage.findVerStatusById(currentVersion.id) ?: currentVersion.status)
                        )
                    }

                } else {

                    val foundModified = foundLanguage.findModified(currentVersion.status)

                    // Skips updating only when ids match and either it is public production or the
                    // local copy is as new. Example: ids 7 and 7, modified 100 vs 150, not public
                    // production, so an update is returned.
                    if (!(currentVersion.id == foundId && (ccHost.isPubProd() || currentVersion.modified >= foundModified))) {

                        Log.i(TAG, "shouldUpdate():: returning true (ver.id / ver.modified)")
                        Log.i(
                            TAG,
                            "shouldUpdate():: currentVersion.getId()=" + currentVersion.id + ", foundId=" + foundId
                        )
                        Log.i(
                            TAG,
                            "shouldUpdate():: currentVersion.getModified()=" + currentVersion.modified + ", foundModified=" + foundModified
                        )

                        return decideUpdateBehavior(
                            UpdateBehavior(true, foundId),
                            foundLanguage.findAppVer(currentVersion.status)
                        )

                    }

                }

            } else {

                Log.e(TAG, "shouldUpdate():: foundLanguage == null")

            }

            Log.i(TAG, "shouldUpdate():: returning false")

        }

        return UpdateBehavior(false, 0)

    }

    /**
     * Buffers the whole body in 1024-byte chunks and writes it as zip/response. It then unpacks it
     * into cc. It returns false on a read or write IOException or on any unzip exception.
     */
    private fun downloadZip(body: ResponseBody?, contentProvider: ApiContentProvider?): Boolean {

        try {

            val stream = BufferedInputStream(body?.byteStream())

            val bos = ByteArrayOutputStream()

            val buffer = ByteArray(1024)
            var count: Int

            while (stream.read(buffer).also { count = it } != -1) {
                bos.write(buffer, 0, count)
            }

            stream.close()

            contentProvider?.writeFile("zip", "response", bos.toByteArray())

        } catch (e: IOException) {

            e.printStackTrace()
            return false

        }

        // With no provider nothing is written or unpacked, yet the method reports true.
        if (contentProvider == null) {

            return true

        }

        try {

            contentProvider.unzipFile("zip", "response", "cc")

        } catch (e: Exception) {

            e.printStackTrace()
            return false

        }

        return true

    }

    companion object {

        /**
         * JSON key of the payload object inside the getApp response.
         */
        private const val API_DATA_KEY_DATA = "data";

        private const val TAG = "DALVEZOOrchestrator"

    }

    /**
     * Entry point. The request runs on the IO dispatcher and everything else continues from its
     * callback, so this returns before the app fetch completes.
     */
    suspend fun requestUpdate() {

        val request = DALVEZORequest()

        request.setCallback { rval, atz_token, err ->

            when (rval) {

                // 5000 and 6000 are the only failure codes handled; any other value counts as
                // success.
                5000L -> Log.e(TAG, "requestUpdate():: API_RESP_CODE_FAILURE")
                6000L -> Log.e(TAG, "requestUpdate():: API_IMPLEMENTATION_CODE_FAILURE")
                else -> {

                    try {

                        Log.i(TAG, "requestUpdate():: API_RESP_CODE_SUCCESS")

                        authToken = atz_token

                        // The token is stored first so the later zip request in fetchApp's
                        // callback can reuse it.
                        fetchApp("Bearer ${atz_token?.access_token}", startingAppObject.client_id.toString())

                        return@setCallback

                    } catch (ex: Exception) {

                        Log.e(TAG, "" + ex.message)
                        ex.printStackTrace()

                        return@setCallback

                    }

                }

            }

            // Reached only from the two failure codes, since the success branch always returns
            // early.
            Log.e(TAG, "error:$err")

        }

        withContext(Dispatchers.IO) {
            request.execute(acAuthClient)
        }

    }

}
