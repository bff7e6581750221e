package com.velvetro.ccframework.mustache

import android.util.Log
import app.host.HostActivity

/**
 * InitialDisclaimerStyle holds the style information, like colors and
 * font size, for the initial disclaimer Mustache model.
 */

class InitialDisclaimerStyle(host: HostActivity?) : MustacheStyle(host) {
    var contentText: String? = null
    var contentBackground: String? = null

    init {
        if (host != null) {
            contentText = host.getHtmlColor("contentText")
            contentBackground = host.getHtmlColor("contentBackground")
            fontSize = "12pt" //NOTE font size for content
        } else Log.e("SpecialTopicStyle", "ctor - host was null")
    }

    companion object {
        private const val TAG = "SpecialTopicStyle"
    }
}
