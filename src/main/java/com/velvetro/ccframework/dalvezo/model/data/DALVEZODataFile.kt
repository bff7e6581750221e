/*
 * Pairs a file name with its modification time, filled from the given JSON object by the inherited
 * fromJSON at construction.
 */
package com.velvetro.ccframework.dalvezo.model.data

import json.JsonableBase
import org.json.JSONObject

class DALVEZODataFile(jso: JSONObject) : JsonableBase() {
    var modified: Long = 0
    var file: String = ""

    init {
        fromJSON(jso)
    }
}
