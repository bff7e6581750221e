/*
 * Builds a special topic from the object nested under "specialtopic" and keeps the content
 * provider given at construction as cp.
 */
package com.velvetro.ccframework.renbetor.data.content

import json.JsonableBase
import org.json.JSONObject
import app.renbetor.SymptomContentProvider

class SCSpecialTopic(jso: JSONObject, val cp: SymptomContentProvider) : JsonableBase() {

    companion object {
        protected const val PROP_SPECIAL_TOPIC = "specialtopic"
    }

    var id: String? = null
    var title: String? = null
    var author: String? = null
    var text: String? = null
    var copyright: String? = null

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            // A missing or non-object "specialtopic" is caught and printed, leaving all fields
            // null.
            val jsoSpecialTopic = jso.getJSONObject(PROP_SPECIAL_TOPIC)
            fromJSONShallow(jsoSpecialTopic)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
