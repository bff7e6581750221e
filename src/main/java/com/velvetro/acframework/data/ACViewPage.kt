/*
 * Holds a page's title, image name, message and view strings, filled by the base class's fromJSON
 * when built from an object.
 */
package com.velvetro.acframework.data

import json.JsonableBase
import org.json.JSONObject

class ACViewPage() : JsonableBase() {
    constructor(jso: JSONObject) : this() {
        fromJSON(jso)
    }

    var title: String? = null
    var image_and: String? = null
    var message: String? = null
    var view: String? = null
}
