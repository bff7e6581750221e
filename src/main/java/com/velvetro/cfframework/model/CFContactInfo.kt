/*
 * One info entry tied to a contact id, with type, title and a Long date; toString joins all four
 * with " : ", e.g. "7 : note : Visit : 0".
 */
package com.velvetro.cfframework.model

import json.JsonableBase
import org.json.JSONObject

class CFContactInfo : JsonableBase {

    var contact_id: Long = 0
    var type: String = ""
    var title: String = ""
    var date: Long = 0

    constructor() : super()
    constructor(jso: JSONObject) : super() { fromJSON(jso) }

    override fun toString(): String {
        return "$contact_id : $type : $title : $date"
    }
}
