/*
 * Holds first-aid text and a description, filled only by fromJSONShallow in the constructor; any
 * parse exception is printed and swallowed.
 */
package com.velvetro.ccframework.renbetor.data.content

import json.JsonableBase
import org.json.JSONObject

class SCTopic_FirstAid(jso: JSONObject) : JsonableBase() {

    var text: String? = null
    var description: String? = null


    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
