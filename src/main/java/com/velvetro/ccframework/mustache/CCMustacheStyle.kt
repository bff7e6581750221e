/*
 * Reads the host's named theme colors into string properties that Mustache templates can reference
 * by name. Each property is filled by asking the host for the color under the same key, so a
 * template variable, a property and a host color key share one name. When the host is null,
 * nothing is read, an error is logged and every property stays null.
 */
package com.velvetro.ccframework.mustache

import android.util.Log
import app.host.HostActivity

/**
 * CCMustacheStyle holds the standard style information,
 * like colors, that the host provides for Mustache templates.
 */

class CCMustacheStyle(host: HostActivity?) : MustacheStyle(host) {
    var primary: String? = null
    var accent: String? = null
    var background: String? = null
    var danger: String? = null
    var success: String? = null
    var warning: String? = null
    var backgroundText: String? = null
    var backgroundSecondaryText: String? = null
    var backgroundSeparator: String? = null
    var contentBackground: String? = null
    var contentText: String? = null
    var contentSecondaryText: String? = null
    var contentSeparator: String? = null

    init {
        if (host != null) {
            // darkPrimary, lightPrimary and primaryContrast are not declared here; they are
            // inherited from MustacheStyle and set alongside the local properties.
            darkPrimary = host.getHtmlColor("darkPrimary")
            primary = host.getHtmlColor("primary")
            lightPrimary = host.getHtmlColor("lightPrimary")
            primaryContrast = host.getHtmlColor("primaryContrast")
            accent = host.getHtmlColor("accent")
            background = host.getHtmlColor("background")
            danger = host.getHtmlColor("danger")
            success = host.getHtmlColor("success")
            warning = host.getHtmlColor("warning")
            backgroundText = host.getHtmlColor("backgroundText")
            backgroundSecondaryText = host.getHtmlColor("backgroundSecondaryText")
            backgroundSeparator = host.getHtmlColor("backgroundSeparator")
            contentBackground = host.getHtmlColor("contentBackground")
            contentText = host.getHtmlColor("contentText")
            contentSecondaryText = host.getHtmlColor("contentSecondaryText")
            contentSeparator = host.getHtmlColor("contentSeparator")
        } else Log.e("CCMustacheStyle", "ctor - host was null")
    }

    companion object {
        private const val TAG = "CCMustacheStyle"
    }
}
