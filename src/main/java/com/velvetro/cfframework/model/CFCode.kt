/*
 * Code-and-description pair; the JSONObject constructor fills it through the inherited fromJSON.
 */
package com.velvetro.cfframework.model

import json.JsonableBase
import org.json.JSONObject

class CFCode : JsonableBase {
    var code : String = ""
    var desription : String = ""
    constructor() : super()
    constructor(jso: JSONObject) : super() { fromJSON(jso) }

}
