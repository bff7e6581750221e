/*
 * Splits a URI string into protocol, action and decoded query parameters once, in the constructor.
 * Afterwards callers read protocol and action, look up parameters with getParam, and test the
 * scheme with isVelveTroScheme. Parse failures never escape the constructor: they land in error,
 * which only toString shows.
 */
package com.velvetro.acframework.data

import java.net.URLDecoder

class ACUri(private val uri: String) {
    private val scheme = "velvetro"
    var protocol: String? = null
        private set
    var action: String? = null
        private set
    private var query: String? = null
    private val params: MutableMap<String, String> = LinkedHashMap()
    private var error: String = ""

    init {
        try {
            val p = uri.indexOf(":")
            val q = uri.indexOf("?")
            // "scheme://action" skips three characters, "scheme:action" only one
            val skip = if (uri.indexOf('/') > 0) 3 else 1

            if (p > 0) {
                protocol = uri.substring(0, p)
                if (q < p) {
                    action = uri.substring(p + skip)
                } else {
                    action = uri.substring(p + skip, q)
                    query = uri.substring(q + 1)
                    var subs = query!!.split("&").dropLastWhile { it.isEmpty() }.toTypedArray()
                    for (s in subs) {
                        subs = s.split("=").dropLastWhile { it.isEmpty() }.toTypedArray()
                        // Pairs without a non-empty value, such as flag or k=, are skipped, and a
                        // later duplicate name overwrites the earlier one.
                        if (subs.size > 1) {
                            val name = URLDecoder.decode(subs[0], "UTF-8")
                            val value = URLDecoder.decode(subs[1], "UTF-8")
                            params[name] = value
                        }
                    }
                }
            } else {
                error = "malformed uri, missing ://"
            }
        } catch (e: Exception) {
            error = "" + e.message
        }
    }

    fun getParam(name: String): String? = params[name]

    fun isVelveTroScheme(): Boolean = protocol?.equals(scheme, ignoreCase = true) ?: false

    override fun toString(): String =
        "protocol:$protocol  action:$action  err:$error orig:$uri Parms:$params"
}
