/*
 * Holds a contact's id, title and subtitle, filled from a JSON object by the inherited fromJSON.
 */
package com.velvetro.cfframework.util

import json.JsonableBase

import org.json.JSONObject

class CFContactStub: JsonableBase {
    var id: String = ""
    var title: String = ""
    var subtitle: String = ""

    constructor():super()

    constructor(jso: JSONObject):this() {
        fromJSON(jso)
    }
}
