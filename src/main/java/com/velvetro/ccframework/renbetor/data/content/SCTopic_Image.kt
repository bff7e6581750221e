/*
 * Describes a topic image with an id, title, thumbnail reference and a top4 flag, read from JSON
 * at construction.
 */
package com.velvetro.ccframework.renbetor.data.content

import json.JsonableBase
import org.json.JSONObject

class SCTopic_Image(jso: JSONObject) : JsonableBase() {


    companion object {
        // Json properties
        protected const val PROP_TOP4 = "top4"
    }

    // Public properties
    var id: String? = null
    var title: String? = null
    var thumbref: String? = null
    var isTop4 = false


    init {
        fromJSON(jso)
    }


    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            // A missing key leaves isTop4 false; a non-boolean value throws, which is printed, and
            // the flag stays false.
            if (jso.has(PROP_TOP4))
                isTop4 = jso.getBoolean(PROP_TOP4)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
