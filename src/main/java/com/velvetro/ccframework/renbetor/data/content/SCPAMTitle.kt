/*
 * Represents a title entry with keywords that can be sorted by title. fromJSON runs
 * fromJSONShallow and then replaces keywords when the key is present.
 */
package com.velvetro.ccframework.renbetor.data.content

import json.JsonableBase
import org.json.JSONObject

class SCPAMTitle(jso: JSONObject) : JsonableBase(), Comparable<Any> {

    companion object {
        protected const val PROP_KEYWORDS = "keywords"
    }


    var id: String? = null

    var title: String? = null

    var category: String? = null

    var system: String? = null

    val keywords: MutableList<String> = mutableListOf()

    init {
        fromJSON(jso)
    }

    /**
     * Plain string order on titles. A non-SCPAMTitle argument, or a null title on either side,
     * compares as equal (0), so such items keep no defined position when sorted.
     */
    override fun compareTo(other: Any): Int {
        (other as? SCPAMTitle)?.title?.let { otherTitle ->
            return this.title?.compareTo(otherTitle) ?: 0
        }
        return 0
    }

    override fun fromJSON(jso: JSONObject) {

        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_KEYWORDS)) {
                val jsaKeywords = jso.getJSONArray(PROP_KEYWORDS)
                // A missing key leaves keywords as they were.
                keywords.clear()
                val len = jsaKeywords.length()
                for (i in 0 until len) {
                    val keyword = jsaKeywords.getString(i)
                    keywords.add(keyword)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
