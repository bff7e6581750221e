/*
 * Shows a ShareActionsDialog for the share methods parsed from the shareMethods array. fromJSON
 * runs the base parsing, then builds one ACActionElement per array entry, each bound to this
 * action's host. execute passes this action to the dialog through withActions and shows it with
 * the shareApplication tag.
 */
package com.velvetro.acframework.data.action

import app.host.HostActivity
import com.velvetro.acframework.data.ACActionElement
import com.velvetro.acframework.fragment.ShareActionsDialog
import org.json.JSONArray
import org.json.JSONObject

class ACShareApplicationAction(host: HostActivity) : ACAction(
    host,
    ACTION_TYPE_SHARE_APPLICATION
) {
    /**
     * Stays null when the JSON has no shareMethods key, so getMethods can return null rather than
     * an empty list.
     */
    internal var methods: MutableList<ACActionElement>? = null

    fun getMethods(): List<ACActionElement>? {
        return methods
    }

    override fun execute(): Boolean {
        val shareActionsDialog = ShareActionsDialog()

        shareActionsDialog.withActions(this)
        shareActionsDialog.show(host.supportFragmentManager, ACTION_TYPE_SHARE_APPLICATION)
        return true
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            super.fromJSON(jso)
            if (jso.has(PROP_SHARE_METHODS)) {
                val methodsJarray: JSONArray = jso.getJSONArray(PROP_SHARE_METHODS)
                // Each parse replaces the list. If an entry fails, the exception is printed and
                // the elements added before it remain.
                methods = ArrayList(methodsJarray.length())
                for (i in 0 until methodsJarray.length()) {
                    val element = ACActionElement(host)
                    val o = methodsJarray.getJSONObject(i)
                    element.fromJSON(o)
                    methods?.add(element)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        protected const val PROP_SHARE_METHODS = "shareMethods"
        const val ACTION_TYPE_SHARE_APPLICATION = "shareApplication"
    }
}
