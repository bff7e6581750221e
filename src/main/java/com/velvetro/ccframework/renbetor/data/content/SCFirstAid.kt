/*
 * Represents a first-aid topic with its keywords and life-threatening flag. It is built either
 * from JSON through fromJSON or directly from values. Both constructors pass through fromJSON.
 */
package com.velvetro.ccframework.renbetor.data.content

import json.JsonableBase
import org.json.JSONObject

class SCFirstAid : JsonableBase {
    var id: String? = null

    var title: String? = null

    var thumbref: String? = null

    var isLifethreatening = false

    val keywords: MutableList<String> = ArrayList<String>()

    constructor(jso: JSONObject) : super() {
        fromJSON(jso)
    }


    /**
     * Runs the JSON constructor on an empty object first, which leaves keywords empty, then
     * assigns the given values and appends the keywords.
     */
    constructor(id: String?, title: String?, thumbref: String?, isLifethreatening: Boolean, keywords: List<String>) : this(
        JSONObject()
    ) {
        this.id = id
        this.title = title
        this.thumbref = thumbref
        this.isLifethreatening = isLifethreatening
        this.keywords.addAll(keywords)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_KEYWORDS)) {
                val jsaKeywords = jso.getJSONArray(PROP_KEYWORDS)
                // Keywords are replaced only when the key is present. An element that is not a
                // string aborts the rest of the parse.
                keywords.clear()
                val len = jsaKeywords.length()
                for (i in 0 until len) {
                    val keyword = jsaKeywords.getString(i)
                    keywords.add(keyword)
                }
            }
            if (jso.has(PROP_LIFE_THREATENING)) {
                // The org.json getBoolean also accepts the strings "true" and "false".
                isLifethreatening = jso.getBoolean(PROP_LIFE_THREATENING)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    companion object {
        protected const val PROP_KEYWORDS = "keywords"
        protected const val PROP_LIFE_THREATENING = "lifethreatening"
    }
}
