/*
 * Holds one locale entry, filled from the given JSON object by the inherited fromJSON at
 * construction. Its two locale strings are turned into java.util.Locale values each time they are
 * read.
 */
package com.velvetro.ccframework.dalvezo.model.data

import json.JsonableBase
import org.apache.commons.lang3.LocaleUtils
import org.json.JSONObject
import java.util.Locale

class AppLocale(jso: JSONObject) : JsonableBase() {
    var base_url: String? = null
    var dalvezo_locale: String? = null
    var scapi_locale: String? = null
    var mac_key: String? = null
    var scapi_ver: String? = null
    var pub_key: String? = null
    var timestamp: Long = 0L

    init {
        fromJSON(jso)
    }

    /**
     * This is parsed on every read, so a change to scapi_locale shows on the next access.
     * LocaleUtils.toLocale throws IllegalArgumentException on a badly formed string.
     */
    val sc_locale: Locale
        get() {
            return LocaleUtils.toLocale(scapi_locale ?: "")
        }

    /**
     * A missing dalvezo_locale is passed on as an empty string rather than null.
     */
    val cc_locale: Locale
        get() {
            return LocaleUtils.toLocale(dalvezo_locale ?: "")
        }
}
