/*
 * Insurance record of nullable strings and a numeric id, populated through the inherited fromJSON;
 * toString yields the name, or an empty string when it is null.
 */
package com.velvetro.cfframework.model

import org.json.JSONObject

class CFInsurance()
    : json.JsonableBase()
{
    var code : String? = null
    var ext_id : String? = null
    var id : Long = 0
    var ins_group : String? = null
    var name : String? = null
    var org_code : String? = null
    var type : String? = null

    constructor(jso : JSONObject) : this() {
        fromJSON(jso)
    }

    override fun toString(): String {
        return name ?: ""
    }
}
