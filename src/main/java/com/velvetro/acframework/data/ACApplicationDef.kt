/*
 * Holds application-wide settings, read from and saved to application.json in the config
 * directory, with the icon font list parsed apart from the flat fields. The navigation style
 * string is exposed as three flags, each a case-insensitive match against a fixed name.
 */
package com.velvetro.acframework.data

import android.content.Context
import json.JsonableBase
import json.jsonToStringList
import org.json.JSONObject

class ACApplicationDef : JsonableBase() {
    var urlScheme: String?=null
    var client_id: String?=null
    var gaPropertyId: String?=null
    var navigationStyle: String?=null
    var navigationResource: String?=null
    var useAgeInDays: String?=null
    var icon_fonts: List<String>? = null

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_ICON_FONTS)) {
                // This stays null when the key is absent.
                icon_fonts = jsonToStringList(jso, PROP_ICON_FONTS)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    val isTabs: Boolean
        get() = PROP_NAVSTYLE_TABS.equals(navigationStyle, ignoreCase = true)

    val isDrawer: Boolean
        get() = PROP_NAVSTYLE_DRAWER.equals(navigationStyle, ignoreCase = true)

    val isMainMenu: Boolean
        get() = PROP_NAVSTYLE_MAIN_MENU.equals(navigationStyle, ignoreCase = true)

    fun load(ctx: Context) {
        load(ctx, DIRECTORY, "application.json")
    }

    fun save(ctx: Context) {
        save(ctx, DIRECTORY, "application.json")
    }

    override fun toString(): String {
        // Null fields appear as the text "null".
        return urlScheme + " " + client_id + " " + gaPropertyId + " " +
                navigationStyle + " " + navigationResource
    }

    companion object {
        private val DIRECTORY = "config"
        private val PROP_ICON_FONTS = "icon_fonts"
        private val PROP_NAVSTYLE_TABS = "tabs"
        private val PROP_NAVSTYLE_DRAWER = "drawer"
        private val PROP_NAVSTYLE_MAIN_MENU = "main-menu"
    }



}
