/*
 * Parses a dosage entry and splits its title into generic and brand names for display and
 * ordering. fromJSON runs fromJSONShallow, then works from title. nameBrandList later splits the
 * brand part into at most two entries.
 */
package com.velvetro.ccframework.renbetor.data.content

import json.JsonableBase
import org.json.JSONObject

class SCDosage : JsonableBase {
    var id: String? = null
    var author: String? = null
    var copyright: String? = null
    var title: String? = null
    var text: String? = null
    var longTitle = ""
    var gaLongTitle = ""
    var nameGeneric = ""
    var nameBrand = ""
    var shortTitle = ""
    var ga_title: String? = null
    /**
     * Defaults to 2. fromJSON lowers it to 0 or 1 for titles starting with "Aceta" or "Ibup".
     */
    var order = 2

    constructor(jso: JSONObject) : super() {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            // With a null title, the names stay empty and order stays 2.
            title?.let { title ->
                // title has the form "Generic (Brand)"
                val leftParen = title.indexOf(" (")
                // For "Foo (Bar, Baz)", leftParen is 3 and rightParen is 13, so nameGeneric is
                // "Foo" and nameBrand is "Bar, Baz". A title that starts with " (" gives 0 and is
                // taken whole as the generic name.
                if (leftParen > 0) {
                    val rightParen = title.indexOf(")")
                    nameGeneric = title.substring(0, leftParen)
                    nameBrand = title.substring(leftParen + 2, rightParen)
                    shortTitle = nameGeneric
                } else {
                    nameGeneric = title
                    shortTitle = title
                }

                when {
                    title.startsWith("Aceta") -> order = 0
                    title.startsWith("Ibup") -> order = 1
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    val nameBrandList: ArrayList<String>?
        get() {
            // An empty brand gives null, not an empty list.
            if (nameBrand == "") {
                return null
            }
            val result = ArrayList<String>()
            var nextResult = 0
            val idxComma = nameBrand.indexOf(",")
            // Only the first comma splits, and two characters are skipped after it. "Bar, Baz"
            // gives [Bar, Baz], while "A, B, C" gives [A, "B, C"].
            val second: String = if (idxComma > 0) {
                val first = nameBrand.substring(0, nameBrand.indexOf(","))
                result.add(0, first)
                nextResult = 1
                nameBrand.substring(nameBrand.indexOf(",") + 2)
            } else {
                nameBrand
            }

            result.add(nextResult, second)
            return result
        }
}
