/*
 * Holds an event name and a Bundle of string parameters, built from either a name alone or a JSON
 * object. In the JSON form, parameters are an array of objects that each have a name and a value,
 * and fromJSON copies them into the bundle.
 */
package com.velvetro.acframework.analytics

import android.os.Bundle
import json.JsonableBase
import org.json.JSONObject

class ACFirebaseEvent : JsonableBase {
    var bundle = Bundle()
    var name: String = ""

    constructor(name: String) {
        this.name = name
    }

    constructor(jso: JSONObject) {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            if (jso.has(PROP_BUNDLE)) {
                val array = jso.getJSONArray(PROP_BUNDLE)
                for (i in 0 until array.length()) {
                    val parameterName = array.getJSONObject(i).getString(PROP_PARAMETER_NAME)
                    val parameterValue = array.getJSONObject(i).getString(PROP_PARAMETER_VALUE)
                    // A repeated parameter name overwrites the earlier value. If an entry lacks
                    // either key, getString throws, the remaining entries are skipped, and those
                    // already added are kept.
                    bundle.putString(parameterName, parameterValue)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    companion object {
        private val TAG = "ACFirebaseEvent"

        private val PROP_BUNDLE = "bundle"
        private val PROP_PARAMETER_NAME = "name"
        private val PROP_PARAMETER_VALUE = "value"

        val bundleKey: String
            get() = PROP_BUNDLE

        val parameterNameKey: String
            get() = PROP_PARAMETER_NAME

        val parameterValueKey: String
            get() = PROP_PARAMETER_VALUE
    }
}
