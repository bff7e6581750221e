/*
 * Describes an icon by name, color string, font and character, and turns these into values a view
 * can use: a parsed color, a hex color string, an icon set number and a typeface. The color string
 * feeds colorInt, and hTMLColor formats that result back to text.
 */
package com.velvetro.acframework.data

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import app.host.FontManager
import json.Derived
import json.JsonableBase
import org.json.JSONObject

class ACActionLayoutIcon : JsonableBase() {
    var name: String?=null
    var color: String?=null
    var font: String?=null
    var character: String?=null

    @get:Derived
    val colorInt: Int
        get() {
            // A null or empty color gives 0, as does any string that fails to parse below.
            if (color?.isEmpty() ?: true) return 0
            try {
                var pstr = color
                if (pstr!!.startsWith("0x")) {
                    pstr = pstr.substring(2)
                } else if (pstr.startsWith("#")) {
                    pstr = pstr.substring(1)
                }
                // After one prefix is stripped, "#ff8800" parses as 0xff8800, which is 16746496.
                return Integer.parseInt(pstr, 16)
            } catch (e: Exception) {
                Log.e(TAG, "color:" + e.message)
            }

            return 0
        }

    @get:Derived
    val hTMLColor: String
        get() {
            // A color of 0 gives hex "0", which pad turns into "#000000".
            val hex = Integer.toHexString(colorInt)
            return pad(hex)
        }

    val iconset: Int
        get() {
            // Matching ignores case, and any other font, including null, falls back to the same
            // value as fontawesome.
            if ("fontawesome".equals(font, ignoreCase = true)) {
                return 2000
            } else if ("ionicons".equals(font, ignoreCase = true)) {
                return 2001
            } else if ("ac-medical-font".equals(font, ignoreCase = true)) {
                return 2002
            }

            return 2000
        }

    fun hasCustomColor(): Boolean {
        // This is the same null-or-empty test that makes colorInt return 0, so false here means
        // colorInt is 0.
        return !(color?.isEmpty() ?: true)
    }

    fun hasIcon(): Boolean {
        return !(name?.isEmpty() ?: true)
    }

    // Prefixes the hex digits with '#' and leading zeros up to six digits
    private fun pad(hex: String): String {
        // The table index is the number of zeros needed. For "ff", zilch[4] is "#0000", giving
        // "#0000ff". Seven or eight digits carry alpha and are padded to eight.
        val z = zilch[(if (hex.length > 6) 8 else 6) - hex.length]
        return z + hex
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject {
        try {
            return toJSONShallow()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return JSONObject()
    }

    public fun getTypeface(ctx: Context): Typeface? {
        // A new FontManager is created on each call, and font may be null.
        return FontManager(ctx).getTypeface(font)
    }

    companion object {
        private val TAG = "ACActionLayoutIcon"
        private val zilch = arrayOf("#", "#0", "#00", "#000", "#0000", "#00000", "#000000")
    }

}
