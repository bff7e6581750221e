/*
 * Holds the display settings of one list element (text, image names and two nested icons) and
 * converts them to and from JSON. Reading runs the base class's shallow pass first, then builds
 * each nested icon from its own sub-object; writing adds the icons back under the same keys.
 */
package com.velvetro.acframework.data

import json.JsonableBase
import org.json.JSONObject

class ACElementLayout() : JsonableBase() {
    var title: String? = null
    var subtitle: String? = null
    var iconBackground: String? = null
    var image: String? = null
    var icon: ACActionLayoutIcon? = null
    var disclosure: ACActionLayoutIcon? = null

    /**
     * Each icon is replaced only when its key is present, so absent keys keep any icon set
     * earlier; an exception is printed and swallowed, leaving whatever was assigned before it.
     */
    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            if (jso.has(PROP_ICON)) {
                icon = ACActionLayoutIcon()
                icon!!.fromJSON(jso.getJSONObject(PROP_ICON))
            }

            if (jso.has(PROP_DISCLOSURE)) {
                disclosure = ACActionLayoutIcon()
                disclosure!!.fromJSON(jso.getJSONObject(PROP_DISCLOSURE))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds a fresh disclosure icon and replaces any existing one; returns this so calls can be
     * chained.
     */
    fun setDisclosureInfo(fontName: String, iconName: String, iconChar: String, htmlColor: String): ACElementLayout {
        val icon = ACActionLayoutIcon()
        icon.font = fontName
        icon.name = iconName
        icon.character = iconChar
        icon.color = htmlColor
        disclosure = icon

        return this
    }

    override fun toJSON(): JSONObject {
        try {
            val json = toJSONShallow()

            // org.json's put with a null value removes the key, so an unset icon produces no
            // "icon" entry at all.
            json.put(PROP_ICON, icon?.toJSON())
            json.put(PROP_DISCLOSURE, disclosure?.toJSON())

            return json
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Reached only after an exception, so a failed conversion yields an empty object.
        return JSONObject()
    }

    companion object {
        private val PROP_ICON = "icon"
        private val PROP_DISCLOSURE = "disclosure"
    }
}
