/*
 * Holds one organization's name and code. Both JSON directions delegate to the base class's
 * shallow conversion, and failures are swallowed. toJSON then returns an empty object.
 */
package com.velvetro.acframework.data.auth

import json.JsonableBase
import org.json.JSONObject

class ACOrg : JsonableBase {
    var org_name: String? = null
    var org_code: String? = null

    /**
     * Used by ACAuthenticationToken's parse loop before fromJSON fills the fields.
     */
    constructor() {}
    constructor(org_code: String, org_name: String) {
        this.org_code = org_code
        this.org_name = org_name
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject {
        return try {
            super.toJSONShallow()
        } catch (ex: Exception) {
            ex.printStackTrace()
            return JSONObject()
        }
    }
}
