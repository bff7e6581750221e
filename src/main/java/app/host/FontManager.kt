package app.host

import android.content.Context
import android.graphics.Typeface
import java.util.HashMap

/**
 * This class provides the bundled fonts by name.
 *
 * @constructor A constructor which takes the Context as a parameter.
 * @param ctx The instantiating Context.
 */
class FontManager(private val ctx: Context) {
    /**
     * Maps the font names below to their loaded asset fonts.
     */
    private var fontMap: HashMap<String, FontEntry>

    companion object {
        private const val FONTAWESOME_IOS = "fontawesome"
        private const val IONICONS = "ionicons"
        private const val AC_MEDICAL_FONT = "ac-medical-font"
    }

    inner class FontEntry(
        fontFile: String, ctx: Context
    ) {
        val path: String = fontFile
        val typeface: Typeface

        init {

            // Each entry loads its typeface at construction, so a missing asset fails when the
            // FontManager is created.
            typeface = Typeface.createFromAsset(ctx.assets, path)
        }
    }

    init {
        // All three fonts are loaded eagerly in this initializer.
        fontMap = HashMap(3)
        fontMap[FONTAWESOME_IOS] = FontEntry("config/font/FontAwesome.otf", ctx)
        fontMap[IONICONS] = FontEntry("config/font/ionicons.ttf", ctx)
        fontMap[AC_MEDICAL_FONT] = FontEntry("config/font/ac-medical-font.ttf", ctx)

    }

    /**
     * Gets the path to the specific font file.
     *
     * @param fontName - The name of the font Typeface.
     */
    fun getFontPath(fontName: String): String? {
        // Returns null for unknown names.
        val entry = fontMap[fontName]
        return entry?.path
    }

    /**
     * Gets the [Typeface] for the given [fontName], falling back to FontAwesome.
     *
     * @param fontName
     * The name of the font Typeface.
     */
    fun getTypeface(fontName: String?): Typeface {
        // A null or unknown name has no entry and falls through to the default.
        val entry = fontMap[fontName]
        val tf: Typeface?
        if (entry != null) {
            tf = entry.typeface
            if (tf != null)
                return tf
        }
        // otherwise use the default
        return Typeface.createFromAsset(ctx.assets, "config/font/FontAwesome.otf")
    }

}
