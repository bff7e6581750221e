/*
 * Represents a version definition read from JSON. On top of the shallow field parse, it builds a
 * dotted versionString from the major, minor and build keys.
 */
package com.velvetro.ccframework.dalvezo.model.data

import json.JsonableBase
import org.json.JSONObject

class DALVEZODataAppVerDef(jso: JSONObject) : JsonableBase() {
    companion object {
        private const val TAG = "DALVEZODataAppVerDef"
        private const val PROP_MAJOR = "major"
        private const val PROP_MINOR = "minor"
        private const val PROP_BUILD = "build"
    }
    var active = false
    var platform: String? = null
    var versionString: String? = null
    var composite_framework_ver = 0
    var app_id = 0
    var build = 0
    var minor = 0
    var major = 0
    var id = 0

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            // set version string
            if (jso.has(PROP_MAJOR) && jso.has(PROP_MINOR) && jso.has(PROP_BUILD)) {
                // Major 2, minor 5 and build 13 give "2.5.13". If any of the three keys is
                // missing, versionString is null. A non-numeric value makes getInt throw, and the
                // catch leaves versionString unchanged.
                this.versionString = "${jso.getInt(PROP_MAJOR)}.${jso.getInt(PROP_MINOR)}.${jso.getInt(PROP_BUILD)}"
            }else {
                versionString = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
