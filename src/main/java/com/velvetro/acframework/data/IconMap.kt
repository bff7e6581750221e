/*
 * Looks up font glyphs by icon name in a JSON map loaded from assets under config/font at
 * construction. A missing file is only logged, and a lookup that fails returns an empty string.
 */
package com.velvetro.acframework.data

import android.content.Context
import android.util.Log
import androidx.core.text.HtmlCompat
import app.util.AssetUtil
import org.json.JSONObject

class IconMap(ctx: Context, fileName: String) {
    private var iconJson: JSONObject? = null

    init {
        try {
            iconJson = AssetUtil.loadJsonFromDirectory(ctx, "config/font", "$fileName.json")
        } catch (e: Exception) {
            Log.e("ACIcon", "icon map $fileName not found")
            e.printStackTrace()
        }
    }

    fun getIconGlyph(iconName: String?): String {
        return try {
            val codeStr = iconJson?.getString(iconName)
            // The stored hex code becomes an HTML character entity, which fromHtml decodes into
            // the glyph character.
            HtmlCompat.fromHtml("&#x$codeStr", HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    companion object {
    }
}
