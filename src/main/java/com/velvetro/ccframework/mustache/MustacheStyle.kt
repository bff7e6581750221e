package com.velvetro.ccframework.mustache

import app.host.HostActivity

/**
 * Base of the Mustache styles: the primary colors from the host and the content font size.
 */
open class MustacheStyle(host: HostActivity?) {
    var darkPrimary: String? = null
    var lightPrimary: String? = null
    var primaryContrast: String? = null
    var fontSize: String? = DEFAULT_FONT_SIZE

    init {
        // A null host leaves the three colors null; fontSize still starts at "12pt".
        if (host != null) {
            darkPrimary = host.getHtmlColor("darkPrimary")
            lightPrimary = host.getHtmlColor("lightPrimary")
            primaryContrast = host.getHtmlColor("primaryContrast")
        }
    }

    companion object {
        const val DEFAULT_FONT_SIZE = "12pt"
    }
}
