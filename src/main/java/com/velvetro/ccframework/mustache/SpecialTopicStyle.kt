/*
 * Builds the style for special-topic pages, taking the content text and background colors from the
 * host's HTML colors and setting fontSize to 12pt.
 */
package com.velvetro.ccframework.mustache

import android.util.Log
import app.host.HostActivity

class SpecialTopicStyle(host: HostActivity?) : MustacheStyle(host) {

    companion object {
        private const val TAG = "SpecialTopicStyle"
    }

    var contentText: String? = null
    var contentBackground: String? = null

    init {
        if (host != null) {
            contentText = host.getHtmlColor("contentText")
            contentBackground = host.getHtmlColor("contentBackground")
            fontSize = "12pt"
        } else {
            // With no host, both colors stay null and fontSize keeps whatever MustacheStyle gives
            // it.
            Log.e(TAG, "ctor - host was null")
        }
    }
}
