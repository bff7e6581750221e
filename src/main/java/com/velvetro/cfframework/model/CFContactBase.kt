/*
 * Common contact record: ids, display text, images, type codes, flags, custom slots, distance and
 * rating, plus nested language, department, insurance and region data. CFContact builds on it,
 * calling this fromJSON before parsing its own arrays. fromJSON delegates to JsonableBase first,
 * then replaces each nested field whose key is present with freshly built objects. distance_fixed
 * is computed on each read from distance and distance_val and is never stored.
 */
package com.velvetro.cfframework.model

import json.Derived
import json.JsonableBase
import org.json.JSONObject

open class CFContactBase : JsonableBase {
    companion object {
        const val TAG = "CFContactBase"

        /**
         * Keys of nested values parsed by fromJSON; three name arrays, while the region key names
         * a single object.
         */
        const val PROP_LANGUAGES = "languages"
        const val PROP_INSURANCE = "insurance_defs"
        const val PROP_DEPARTMENT = "department_defs"
        const val PROP_REGION = "region_def"
    }

    var id : Long = 0

    var description: String? = null
    var subtitle: String? = null
    var short_title: String? = null
    var message: String? = null

    var image_id : Long = 0
    var image_url: String? = null

    var ext_id: String? = null
    var ext2_id: String? = null
    var ext_group: String? = null

    var image2_id: String? = null
    var image2_url: String? = null

    var video_url: String? = null

    var blocked: Boolean = false
    var published: Boolean = false

    var type     : String? = null
    var sub_type : String? = null
    var ac_type  : String? = null
    var ac_group : String? = null

    var region_id : Long = 0

    var accepts_new_patients : Boolean = false
    var accepts_walk_ins     : Boolean = false

    var languages: List<ACType>? = null
    var department_defs: List<CFDepartment>? = null
    var insurance_defs : List<CFInsurance>? = null
    var region_def : CFRegion? = null

    var url1 : String? = null
    var url2 : String? = null
    var url3 : String? = null

    var cust1: String? = null
    var cust2: String? = null
    var cust3: String? = null
    var cust4: String? = null
    var cust5: String? = null
    var cust6: String? = null
    var cust7: String? = null
    var cust8: String? = null

    var cust_bool: Boolean = false
    var cust_int: Int = 0
    var cust_date: Long = 0
    var cust_long: Long = 0
    var cust_float: Float = 0f

    var tags: String? = null
    var title: String? = null
    var division : String? = null
    var email : String? = null

    /**
     * distance is text and distance_val is the number that distance_fixed prints; they are set
     * independently of each other.
     */
    var cached: Long = 0
    var distance: String? = null
    var distance_val : Double = 0.0

    // Whole numbers from 15 up, one decimal below; empty when no distance is set
    @get:Derived
    val distance_fixed : String
        get() {
            // The null test is on the distance string, but the printed number is distance_val, so
            // a set distance with distance_val left at 0.0 prints "0.0".
            if (distance == null)
                return ""
            // The threshold tests the raw value before rounding: 23.4 gives "23", 3.46 gives
            // "3.5", and 14.96 gives "15.0". String.format uses the default locale, so the decimal
            // separator can be a comma.
            var result = if (distance_val >= 15.0)
                String.format("%.0f", distance_val)
            else
                String.format("%.1f", distance_val)
            return result
        }

    var ext_organization : String? = null
    var ext_organization_code : String? = null
    var ext_status : String? = null
    var rating: Float = 0f
    var rating_count: Int = 0

    var notes : String? = null
    var office_phone: String? = null
    var other_phone: String? = null
    var fax: String? = null


    /**
     * This is the only constructor, so a base instance is filled by calling fromJSON after
     * construction; CFContact supplies the JSONObject constructor.
     */
    constructor() : super()

    override fun fromJSON(
        jso: JSONObject
    ) {
        super.fromJSON(jso)

        // Each list branch builds a new list on every call: an empty array gives an empty list,
        // and a missing key keeps the current value. A present key with a non-array value makes
        // getJSONArray throw JSONException.
        if (jso.has(Companion.PROP_LANGUAGES)) {
            languages = mutableListOf<ACType>().also { outArray ->
                jso.getJSONArray(Companion.PROP_LANGUAGES).also { inArray ->
                    for (i in 0 until inArray.length()) {
                        outArray.add(ACType(inArray.getJSONObject(i)))
                    }
                }
            }.toList()
        }
        if (jso.has(Companion.PROP_DEPARTMENT)) {
            department_defs = mutableListOf<CFDepartment>().also { outArray ->
                jso.getJSONArray(Companion.PROP_DEPARTMENT).also { inArray ->
                    for (i in 0 until inArray.length()) {
                        outArray.add(CFDepartment(inArray.getJSONObject(i)))
                    }
                }
            }.toList()
        }
        if (jso.has(Companion.PROP_INSURANCE)) {
            insurance_defs = mutableListOf<CFInsurance>().also { outArray ->
                jso.getJSONArray(Companion.PROP_INSURANCE).also { inArray ->
                    for (i in 0 until inArray.length()) {
                        outArray.add(CFInsurance(inArray.getJSONObject(i)))
                    }
                }
            }.toList()
        }
        // region_def is one object, not an array; getJSONObject throws JSONException if the value
        // is anything else, including a JSON null.
        if (jso.has(Companion.PROP_REGION)) {
            region_def = CFRegion(jso.getJSONObject(Companion.PROP_REGION))
        }
    }
}
