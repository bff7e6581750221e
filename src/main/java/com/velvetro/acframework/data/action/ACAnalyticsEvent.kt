/*
 * Analytics action, category and label, filled at construction by the inherited fromJSON.
 */
package com.velvetro.acframework.data.action

import json.JsonableBase
import org.json.JSONObject

class ACAnalyticsEvent(jso: JSONObject):JsonableBase() {
    var action: String? = null
    var category: String? = null
    var label: String? = null

    init {
        fromJSON(jso)
    }
}
