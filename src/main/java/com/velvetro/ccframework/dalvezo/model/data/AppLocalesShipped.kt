/*
 * Keeps the list of AppLocale entries that ship with the app, read from and written to JSON under
 * the supported_locales key. fromJSON does the shallow field parse first and then builds one
 * AppLocale for each array element, and toJSON reverses this. load and save pass the "cc" folder
 * and the file name to the base class. updateLocale changes only the in-memory list.
 */
package com.velvetro.ccframework.dalvezo.model.data

import app.host2.CCHostActivity
import json.JsonableBase
import org.json.JSONArray
import org.json.JSONObject

class AppLocalesShipped(jso: JSONObject) : JsonableBase() {
    companion object {
        private const val TAG = "AppLocalesShipped"
        private const val PROP_SUPPORTED_LOCALES = "supported_locales"
    }
    var supported_locales = mutableListOf<AppLocale>()

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            // Without the key, the list stays as it was. With the key, the list is replaced, not
            // merged.
            if (jso.has(PROP_SUPPORTED_LOCALES)) {
                val currentLocalesArray = jso.getJSONArray(PROP_SUPPORTED_LOCALES)
                supported_locales = ArrayList(currentLocalesArray.length())
                for (i in 0 until currentLocalesArray.length()) {
                    val locaJSO = currentLocalesArray.getJSONObject(i)
                    val locale = AppLocale(locaJSO)
                    supported_locales.add(locale)
                }
            }
        }catch (e: Exception) {
            // A bad entry stops the loop, so the list keeps only the locales read before it. The
            // error is printed and not rethrown.
            e.printStackTrace()
        }
    }

    fun load(ccHost: CCHostActivity) {
        super.load(ccHost, "cc", "locales_shipped.json")
    }

    fun save(ccHost: CCHostActivity) {
        super.save(ccHost, "cc", "locales_shipped.json")
    }

    override fun toJSON(): JSONObject {
        try {
            val resultJSO = toJSONShallow()

            val actionsJSOArr = JSONArray()
            for (item in supported_locales) {
                val itemJSO = item.toJSON()
                actionsJSOArr.put(itemJSO)
            }
            // The key is always written, as an empty array when there are no locales.
            resultJSO.put(PROP_SUPPORTED_LOCALES, actionsJSOArr)

            return resultJSO
        }catch (e: Exception) {
            e.printStackTrace()
        }
        // This is reached only when serialising throws, and callers then get an empty object
        // instead of partial data.
        return JSONObject()
    }

    /**
     * Matching is by dalvezo_locale only; the replacement goes to the end of the list, so order is
     * not kept. Returns false and adds nothing when no locale matches.
     */
    fun updateLocale(updatedLocale: AppLocale): Boolean {
        for (i in 0 until supported_locales.size) {
            val item = supported_locales[i]
            if (updatedLocale.dalvezo_locale == item.dalvezo_locale) {
                // Returning right after removeAt ends the loop, so the shifted indices are never
                // read again and at most one entry is replaced.
                supported_locales.removeAt(i)
                supported_locales.add(updatedLocale)
                return true
            }
        }
        return false
    }
}
