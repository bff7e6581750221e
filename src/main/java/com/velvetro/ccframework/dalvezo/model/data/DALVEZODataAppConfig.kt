/*
 * Holds two optional app settings, filled from the given JSON object by the inherited fromJSON at
 * construction.
 */
package com.velvetro.ccframework.dalvezo.model.data

import json.JsonableBase
import org.json.JSONObject

class DALVEZODataAppConfig(jso: JSONObject) : JsonableBase() {
    var privacy_policy_url: String? = null
    var omit_initial_disclaimer: String? = null

    init {
        fromJSON(jso)
    }
}
