/*
 * Describes one actionable item: an optional id, a nested layout and a nested action. It is read
 * from and written to JSON, with the nested objects handled by hand after the flat fields. Both
 * directions catch their exceptions, so bad input yields a partly filled element or an empty JSON
 * object.
 */
package com.velvetro.acframework.data

import app.host.HostActivity
import com.velvetro.acframework.data.action.ACAction
import json.Derived
import json.JsonableBase
import org.json.JSONObject

class ACActionElement(val host: HostActivity) : JsonableBase() {
    var id: String?=null
    var layout: ACElementLayout?=null
    var action: ACAction?=null
    @get:Derived @set:Derived
    var isSelected: Boolean = false
    
    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_LAYOUT)) {
                layout = ACElementLayout()
                layout!!.fromJSON(jso.getJSONObject(PROP_LAYOUT))
            }
            if (jso.has(PROP_ACTION)) {
                action = ACAction(host)
                action!!.fromJSON(jso.getJSONObject(PROP_ACTION))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getAction(host: HostActivity): ACAction {
        // A fresh action for the given host is returned only when no action was parsed; otherwise
        // the stored action's subclass form is returned.
        return action?.getSubclassAction() ?: ACAction(host)
    }

    override fun toJSON(): JSONObject {
        try {
            val js = toJSONShallow()
            if (layout != null) {
                js.put(PROP_LAYOUT, layout!!.toJSON())
            }
            if (action != null) {
                js.put(PROP_ACTION, action!!.toJSON())
            }
            return js
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return JSONObject()
    }

    companion object {
        private val PROP_LAYOUT = "layout"
        private val PROP_ACTION = "action"
    }
}
