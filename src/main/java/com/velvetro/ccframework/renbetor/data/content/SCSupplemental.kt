/*
 * Holds a supplemental entry's id and title, filled by the inherited fromJSON.
 */
package com.velvetro.ccframework.renbetor.data.content

import json.JsonableBase
import org.json.JSONObject

class SCSupplemental : JsonableBase {
    var id: String? = null

    var title: String? = null

    constructor(jso: JSONObject) : super() {
        fromJSON(jso)
    }
}
