package com.velvetro.acframework

import android.content.Context
import app.util.AssetUtil
import org.json.JSONObject

/**
 * Server settings read from an environment JSON file (ac_env.json):
 * {authServerBase, apiServerBase, scapi2Url, additional:{firebase:{pushAtcUrl, authURL, pushURL, ackURL}}}.
 */
class ACEnvironment {
    var authServerBase: String = ""
    var apiServerBase: String = ""
    var scapi2Url: String = ""
    var additional: JSONObject = JSONObject()

    /**
     * Reads config/[fileName] (assets, overridden by the same file under filesDir). Keys that are absent,
     * or a file that cannot be read, leave the current values. Returns this so calls chain.
     */
    fun load(ctx: Context, fileName: String): ACEnvironment {
        // A file that cannot be read returns this unchanged, so earlier values or the "" defaults
        // stay.
        val jso = AssetUtil.loadJsonFromDirectory(ctx, "config", fileName) ?: return this
        authServerBase = jso.optString("authServerBase", authServerBase)
        apiServerBase = jso.optString("apiServerBase", apiServerBase)
        scapi2Url = jso.optString("scapi2Url", scapi2Url)
        // Replaced only when "additional" holds an object; any other value keeps the previous one.
        jso.optJSONObject("additional")?.let { additional = it }
        return this
    }
}
