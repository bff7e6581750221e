/*
 * Reads the background, content and primary colors used by the care advice template from the host
 * and fixes the font size at 12pt.
 */
package com.velvetro.ccframework.mustache

import android.util.Log
import app.host.HostActivity

/**
 * MiteRenStyle holds the style information, like colors and
 * font size, for the care advice Mustache model.
 */

class MiteRenStyle(host: HostActivity?) : MustacheStyle(host) {

    var background: String? = null
    var contentText: String? = null
    var contentBackground: String? = null
    var primary: String? = null

    init {
        if (host != null) {
            background = host.getHtmlColor("background")
            contentText =  host.getHtmlColor("contentText")
            contentBackground =  host.getHtmlColor("contentBackground")
            primary =  host.getHtmlColor("primary")
            // primaryContrast, darkPrimary and fontSize are inherited from MustacheStyle; with a
            // null host none of these assignments run and an error is logged.
            primaryContrast = host.getHtmlColor("primaryContrast")
            darkPrimary = host.getHtmlColor("darkPrimary")
            fontSize = "12pt"
        } else Log.e("MiteRenStyle", "ctor - host was null")
    }

    companion object {
        private const val TAG = "MiteRenStyle"
    }
}
