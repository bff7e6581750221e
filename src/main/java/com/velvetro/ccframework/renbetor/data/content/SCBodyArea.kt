/*
 * Reads one body area from JSON and decides whether it applies to children, adults or both.
 * fromJSON first calls fromJSONShallow, then fills the order, derives an image name from the id,
 * and maps the age and gender codes onto enums. showForAdults and showForPeds answer from age
 * alone. toJSON writes order and age on top of toJSONShallow; imgName and gender are not written
 * back.
 */
package com.velvetro.ccframework.renbetor.data.content

import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile
import json.JsonableBase
import org.json.JSONObject

class SCBodyArea : JsonableBase {
    enum class AgeGroup {
        CHILD,
        ADULT,
        BOTH
    }

    companion object {
        protected const val PROP_ID = "id"
        protected const val PROP_TITLE = "title"
        protected const val PROP_ORDER = "order"
        protected const val PROP_AGE = "age"
        protected const val PROP_GENDER = "gender"
    }

    var id: String? = null

    var title: String? = null

    var order: Int = 0

    var imgName: String? = null

    /**
     * BOTH is the default, so an area whose age is missing or is neither "child" nor "adult" shows
     * for both groups.
     */
    var age: AgeGroup = AgeGroup.BOTH

    var gender: SCEHealthProfile.Gender? = null

    constructor(jso: JSONObject) {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_ORDER)) {
                order = jso.getInt(PROP_ORDER)
            }
            if (jso.has(PROP_ID)) {
                // image name is the id cut off at its first space
                imgName = "ba_" + jso.getString(PROP_ID)
                // For example, id "head neck" gives "ba_head neck", whose first space is at 7, so
                // imgName becomes "ba_head". The "ba_" prefix has no space, so a found space is
                // always past index 0.
                val firstSpaceIndex = imgName?.indexOf(' ') ?: 0
                if (firstSpaceIndex > 0) {
                    imgName = imgName?.substring(0, firstSpaceIndex)
                }
            }
            if (jso.has(PROP_AGE)) {
                if ("child".equals(jso.getString(PROP_AGE), ignoreCase = true)) {
                    age = AgeGroup.CHILD
                } else if ("adult".equals(jso.getString(PROP_AGE), ignoreCase = true)) {
                    age = AgeGroup.ADULT
                }
            }
            if (jso.has(PROP_GENDER)) {
                // Codes B, M and F are matched case-insensitively. Any other code returns at once,
                // so gender keeps its earlier value, which is null on a fresh object.
                gender = if ("B".equals(jso.getString(PROP_GENDER), ignoreCase = true)) {
                    SCEHealthProfile.Gender.ANY
                } else if ("M".equals(jso.getString(PROP_GENDER), ignoreCase = true)) {
                    SCEHealthProfile.Gender.MALE
                } else if ("F".equals(jso.getString(PROP_GENDER), ignoreCase = true)) {
                    SCEHealthProfile.Gender.FEMALE
                } else {
                    return
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * BOTH counts for adults as well as for children in showForPeds.
     */
    fun showForAdults(): Boolean {
        return age == AgeGroup.ADULT || age == AgeGroup.BOTH
    }

    fun showForPeds(): Boolean {
        return age == AgeGroup.CHILD || age == AgeGroup.BOTH
    }

    override fun toJSON(): JSONObject {
        return try {
            val obj: JSONObject = toJSONShallow()
            obj.put(PROP_ORDER, order)
            // age goes in as the enum, whose name (e.g. CHILD) passes the case-insensitive check
            // in fromJSON when read back.
            obj.put(PROP_AGE, age)
            obj
        } catch (ex: Exception) {
            ex.printStackTrace()
            JSONObject()
        }
    }
}
