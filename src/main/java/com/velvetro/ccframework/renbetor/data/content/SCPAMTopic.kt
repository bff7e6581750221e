/*
 * Holds a topic's fields, filled by the fromJSON inherited from JsonableBase, since none is
 * overridden.
 */
package com.velvetro.ccframework.renbetor.data.content

import json.JsonableBase
import org.json.JSONObject

class SCPAMTopic(jso: JSONObject) : JsonableBase() {
    var id: String? = null
    var title: String? = null
    var category: String? = null
    var system: String? = null
    var text: String? = null
    var copyright: String? = null

    init {
        fromJSON(jso)
    }
}
