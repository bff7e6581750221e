/*
 * Department record whose fields default to 0 or empty strings; the JSONObject constructor passes
 * it to the inherited fromJSON.
 */
package com.velvetro.cfframework.model

import org.json.JSONObject

class CFDepartment()
    : json.JsonableBase()
{
    var id = 0L
    var name = ""
    var description = ""
    var title = ""
    var short_title = ""
    var ext_id = ""
    var cust1 = ""
    var cust2 = ""
    var cust3 = ""
    var cust4 = ""

    constructor(jso : JSONObject) : this() {
        fromJSON(jso)
    }
}
