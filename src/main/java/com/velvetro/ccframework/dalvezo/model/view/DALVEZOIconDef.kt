/*
 * Describes a font icon by name, font, size and color. getTypeface loads the named font through
 * FontManager using the given context. getIconset maps the font name, ignoring case, to a numeric
 * iconset code.
 */
package com.velvetro.ccframework.dalvezo.model.view

import android.content.Context
import android.graphics.Typeface
import app.host.FontManager
import json.JsonableBase

class DALVEZOIconDef : JsonableBase() {
    var name: String? = null

    var font_name: String? = null

    var font_size = 0

    var color: String? = null
    fun getTypeface(ctx: Context): Typeface? {
        val fm = FontManager(ctx)
        return fm.getTypeface(font_name)
    }

    // iconset codes: 2000 FontAwesome (also the default), 2001 Ionicons, 2002 medical font
    fun getIconset(): Int {
        if ("fontawesome".equals(font_name, ignoreCase = true)) return 2000
        if ("ionicons".equals(font_name, ignoreCase = true)) return 2001
        // For example, "IONICONS" gives 2001, while null or any unknown name gives 2000.
        return if ("ac-medical-font".equals(font_name, ignoreCase = true)) 2002 else 2000
    }
}
