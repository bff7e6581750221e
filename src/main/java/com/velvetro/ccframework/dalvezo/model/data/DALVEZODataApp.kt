/*
 * Models an app record parsed from JSON. Flat fields come from the shallow base parse, then the
 * languages array becomes DALVEZODataLanguage objects and the live_app_ver_and_def object becomes
 * a DALVEZODataAppVerDef. toJSON writes those two nested parts back on top of the shallow output.
 * findLanguage looks up a language by code, ignoring case.
 */
package com.velvetro.ccframework.dalvezo.model.data

import android.util.Log
import json.JsonableBase
import org.json.JSONArray
import org.json.JSONObject

class DALVEZODataApp(jso: JSONObject) : JsonableBase() {
    companion object {
        private const val TAG = "DALVEZODataApp"
        private const val PROP_LANGUAGES: String = "languages"
        private const val PROP_LIVE_APP_VER_DEF: String = "live_app_ver_and_def"
    }
    var client_id = 0
    var added: Long = 0
    var modified_by = 0
    var modified: Long = 0
    var active = false
    var name: String = ""
    var org_code: String = ""
    var url_scheme: String = ""
    var support_email: String = ""
    var icon = 0
    var age_range: String = ""
    var tags: String = ""
    var languages: MutableList<DALVEZODataLanguage> = ArrayList()
    var live_app_ver_and_id: String = ""
    var live_app_ver_and_def: DALVEZODataAppVerDef? = null

    init {
        fromJSON(jso)
    }

    /**
     * Returns the first language whose lang equals langCode ignoring case, so "EN" matches "en". A
     * null code or no match logs an error and returns null.
     */
    fun findLanguage(langCode : String?) : DALVEZODataLanguage? {
        langCode?.let {
            languages.forEach { language ->
                if (it.equals(language.lang, true)) {
                    // forEach is inline, so this return leaves findLanguage itself, not just the
                    // lambda.
                    return language
                }
            }
        }
        Log.e(TAG, "findLanguage():: unable to find language")
        return null
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            // A missing key keeps the current list, while a present key replaces it entirely.
            if (jso.has(PROP_LANGUAGES)) {
                val langsArr = jso.getJSONArray(PROP_LANGUAGES)
                languages = ArrayList()
                for (i in 0 until langsArr.length()) {
                    val langJSO = langsArr.getJSONObject(i)
                    val language = DALVEZODataLanguage(langJSO)
                    languages.add(language)
                }
            }

            if (jso.has(PROP_LIVE_APP_VER_DEF)) {
                // getJSONObject throws if the value is not an object. The catch then leaves
                // live_app_ver_and_def unset, after languages has already been read.
                val jsonValue = jso.getJSONObject(PROP_LIVE_APP_VER_DEF)
                live_app_ver_and_def = DALVEZODataAppVerDef(jsonValue)
            }
        } catch (e: Exception) {
            // Errors are printed and swallowed, so a partly parsed object is kept.
            e.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject {
        try {
            val resultJSO = toJSONShallow()

            val langsJSOArr = JSONArray()
            for (item in languages) {
                val itemJSO = item.toJSON()
                langsJSOArr.put(itemJSO)
            }
            // languages is always written, even when empty, while the version definition is
            // written only when it is present.
            resultJSO.put(PROP_LANGUAGES, langsJSOArr)

            live_app_ver_and_def?.let {
                resultJSO.put(PROP_LIVE_APP_VER_DEF, it.toJSON())
            }

            return resultJSO
        }catch (e: Exception) {
            e.printStackTrace()
        }
        // Only a thrown exception during serialising leads here, giving an empty object.
        return JSONObject()
    }
}
