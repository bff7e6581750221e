/*
 * Holds an alert's text, style, timeout, icon and buttons. The flat fields are read through the
 * base class, and the button list is rebuilt from a JSON array.
 */
package com.velvetro.acframework.data

import app.host.HostActivity
import json.JsonableBase
import org.json.JSONObject

open class ACAlert(val host: HostActivity) : JsonableBase() {
    var title = ""
    var message = ""
    open val buttons: MutableList<ACActionElement> = ArrayList()
    var style = ""
    var cancel_button_title = "Cancel"
    var timeout = 5L
    var icon = ""
    var messageId = ""

    override fun fromJSON(jso: JSONObject) {
        super.fromJSON(jso)
        if (jso.has(PROP_BUTTONS)) {
            val jsa = jso.getJSONArray("buttons")
            // Existing buttons are dropped only when the key is present.
            buttons.clear()
            for (i in 0 until jsa.length()) {
                val cell = ACActionElement(host)
                val btn = jsa.getJSONObject(i)
                cell.fromJSON(btn)
                // Each button's action is swapped for its subclass form, and a missing action
                // stays null.
                cell.action = cell.action?.getSubclassAction()
                buttons.add(cell)
            }
        }
    }

    companion object {
        const val TAG = "ACAlert"
        const val PROP_BUTTONS = "buttons"
    }
}
