/*
 * Name-and-description record; the JSONObject constructor fills it through the inherited fromJSON.
 */
package com.velvetro.cfframework.model

import json.JsonableBase
import org.json.JSONObject

class ACType : JsonableBase {

    constructor() : super()
    constructor(jso: JSONObject) : super() { fromJSON(jso) }

    var name : String = ""
    var description : String = ""
}
