/*
 * City record with a single name field, built empty, from a name or from a JSONObject; toString
 * returns that name unchanged.
 */
package com.velvetro.cfframework.model

import json.JsonableBase
import org.json.JSONObject

class CFCity : JsonableBase {
    companion object {
        const val TAG = "City"
    }

    var name : String = ""

    constructor() : super()
    constructor(name: String) : super() {
        this.name = name
    }
    constructor(jso: JSONObject) : super() { fromJSON(jso) }

    override fun toString(): String {
        return name
    }
}
