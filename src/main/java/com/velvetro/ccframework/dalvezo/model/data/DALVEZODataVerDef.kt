/*
 * Holds version data for the Android and iOS platforms and converts it to and from JSON. Both
 * directions handle the flat part through the shallow helpers first. Then they handle the two
 * nested app version definitions, each under its own key. Errors in either direction are printed
 * rather than thrown.
 */
package com.velvetro.ccframework.dalvezo.model.data

import json.JsonableBase

import org.json.JSONObject

class DALVEZODataVerDef : JsonableBase {
    companion object {
        private const val PROP_APP_VER_DEF_AND = "app_ver_and_def"
        private const val PROP_APP_VER_DEF_IOS = "app_ver_ios_def"
    }

    var id = 0
    var modified = 0L
    var partial = false

    var fw_ver_ios = ""
    var fw_ver_and = ""
    var app_ver_ios = 0
    var app_ver_and = 0

    var app_ver_and_def: DALVEZODataAppVerDef? = null
    var app_ver_ios_def: DALVEZODataAppVerDef? = null

    // region JSON-serializable override
    constructor(jso: JSONObject) {
        fromJSON(jso)
    }

    /**
     * Any exception, such as a nested key holding a non-object, is printed and swallowed. Fields
     * assigned before the failure keep their new values and later ones keep their old ones.
     */
    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            // A missing key leaves the existing definition as it was rather than clearing it.
            if (jso.has(PROP_APP_VER_DEF_AND)) {
                val jso2 = jso.getJSONObject(PROP_APP_VER_DEF_AND)
                app_ver_and_def = DALVEZODataAppVerDef(jso2)
            }
            if (jso.has(PROP_APP_VER_DEF_IOS)) {
                val jso2 = jso.getJSONObject(PROP_APP_VER_DEF_IOS)
                app_ver_ios_def = DALVEZODataAppVerDef(jso2)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * On failure the stack trace is printed and an empty JSONObject is returned instead of a
     * partially filled one.
     */
    override fun toJSON(): JSONObject {
        try {
            val jso = toJSONShallow()

            // A null definition is left out entirely, so the key is absent and parsing the result
            // back leaves that field unchanged.
            if (app_ver_and_def != null) {
                jso.put(PROP_APP_VER_DEF_AND, if (app_ver_and_def != null) app_ver_and_def!!.toJSON()
                else null)
            }

            if (app_ver_ios_def != null) {
                jso.put(PROP_APP_VER_DEF_IOS, if (app_ver_ios_def != null) app_ver_ios_def!!.toJSON()
                else null)
            }

            return jso
        } catch (e: Exception) {
            e.printStackTrace()
            return JSONObject()
        }
    }
    // endregion JSON-serializable override
}
