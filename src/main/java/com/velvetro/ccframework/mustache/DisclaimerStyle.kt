package com.velvetro.ccframework.mustache

import android.util.Log
import app.host.HostActivity

/**
 * DisclaimerStyle holds the style information, like colors and
 * font size, for the disclaimer Mustache model.
 */

class DisclaimerStyle(host: HostActivity?) : MustacheStyle(host) {
    var contentText: String? = null
    var contentBackground: String? = null

    init {
        if (host != null) {

            contentText = host.getHtmlColor("contentText")
            contentBackground = host.getHtmlColor("contentBackground")
            // With a null host fontSize is not set, so the MustacheStyle default stays.
            fontSize = "12pt" //NOTE font size for content

        } else Log.e("DisclaimerStyle", "ctor - host was null")
    }

    companion object {
        private const val TAG = "DisclaimerStyle"
    }
}
