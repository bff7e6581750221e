/*
 * Builds an image record from the object nested under "image" in the given JSON.
 */
package com.velvetro.ccframework.renbetor.data.content

import json.JsonableBase
import org.json.JSONObject

class SCImage(jso: JSONObject, fileName: String) : JsonableBase() {
    var id: String? = null
    var title: String? = null
    var thumbref: String? = null
    var imageref: String? = null
    var text: String? = null
    var source: String? = null
    var copyright: String? = null

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            // If "image" is missing or not an object, the exception is caught and every field
            // stays null.
            val jsoImage = jso.getJSONObject(PROP_IMAGE)
            fromJSONShallow(jsoImage)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    companion object {
        protected const val PROP_IMAGE = "image"
    }
}
