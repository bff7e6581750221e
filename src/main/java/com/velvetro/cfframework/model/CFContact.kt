/*
 * Extends the shared contact record with person-level data: phones, name parts, practice
 * identifiers, specialty codes and facility lists. The JSONObject constructor calls fromJSON,
 * which first runs the base class parsing and then, for each nested-array key present, builds
 * typed objects one element at a time. Each result is stored as a read-only list. A key absent
 * from the input leaves its list untouched, so on a fresh object that list stays null.
 */
package com.velvetro.cfframework.model

import org.json.JSONObject

class CFContact : CFContactBase {

    companion object {
        const val TAG = "CFContact"

        /**
         * JSON keys read by fromJSON; each names an array whose elements become objects of the
         * type held by the field of the same name.
         */
        const val PROP_CONTACT_OFFICE = "office_defs"
        const val PROP_CONTACT_AFFILIATTION = "affiliation_defs"
        const val PROP_CONTACT_SPECIALTY = "specialties"
        const val PROP_CONTACT_SUB_SPECIALTY = "sub_specialties"
        const val PROP_CONTACT_INFO = "info"
    }

    var info : List<CFContactInfo>? = null
    var home_phone: String? = null
    var mobile_phone: String? = null

    var dob : Long = 0
    var degree : String? = null
    var gender : String? = null

    var salutation : String? = null
    var first_name : String? = null
    var middle_name : String? = null
    var last_name : String? = null
    var suffix : String? = null
    var professional_title : String? = null

    // Doctor props
    var years_in_practice : Int = 0
    var nrc_id : String? = null
    var npi_id: String? = null

    var specialties : List<CFCode>?= null
    var sub_specialties: List<CFCode>? = null

    var affiliation_defs : List<CFFacility>? = null
    var office_defs : List<CFFacility>? = null

    constructor() : super()
    constructor(jso: JSONObject) : super() { fromJSON(jso) }

    /**
     * The super call runs first, so the base fields and lists are set before these five lists; any
     * value the inherited parsing left in these fields is replaced whenever the matching key is
     * present.
     */
    override fun fromJSON(
        jso: JSONObject
    ) {
        super.fromJSON(jso)

        // has only checks that the key exists; a present key whose value is not an array, or an
        // element that is not an object, makes getJSONArray or getJSONObject throw JSONException,
        // leaving fields parsed so far already set.
        if (jso.has(PROP_CONTACT_INFO)) {
            // toList copies the filled mutable list into a read-only one in input order, e.g. two
            // info objects give a two-element list and an empty array gives an empty list, not
            // null.
            info = mutableListOf<CFContactInfo>().also { outArray ->
                jso.getJSONArray(PROP_CONTACT_INFO).also { inArray ->
                    for (i in 0 until inArray.length()) {
                        outArray.add(CFContactInfo(inArray.getJSONObject(i)))
                    }
                }
            }.toList()
        }
        // Specialties and sub-specialties both parse their elements as CFCode with the same
        // per-element loop.
        if (jso.has(PROP_CONTACT_SPECIALTY)) {
            specialties = mutableListOf<CFCode>().also { outArray ->
                jso.getJSONArray(PROP_CONTACT_SPECIALTY).also { inArray ->
                    for (i in 0 until inArray.length()) {
                        outArray.add(CFCode(inArray.getJSONObject(i)))
                    }
                }
            }.toList()
        }
        if (jso.has(PROP_CONTACT_SUB_SPECIALTY)) {
            sub_specialties = mutableListOf<CFCode>().also { outArray ->
                jso.getJSONArray(PROP_CONTACT_SUB_SPECIALTY).also { inArray ->
                    for (i in 0 until inArray.length()) {
                        outArray.add(CFCode(inArray.getJSONObject(i)))
                    }
                }
            }.toList()
        }
        // Affiliation and office arrays both become CFFacility lists, replacing the whole list
        // rather than merging with an earlier one.
        if (jso.has(PROP_CONTACT_AFFILIATTION)) {
            affiliation_defs = mutableListOf<CFFacility>().also { outArray ->
                jso.getJSONArray(PROP_CONTACT_AFFILIATTION).also { inArray ->
                    for (i in 0 until inArray.length()) {
                        outArray.add(CFFacility(inArray.getJSONObject(i)))
                    }
                }
            }.toList()
        }
        if (jso.has(PROP_CONTACT_OFFICE)) {
            office_defs = mutableListOf<CFFacility>().also { outArray ->
                jso.getJSONArray(PROP_CONTACT_OFFICE).also { inArray ->
                    for (i in 0 until inArray.length()) {
                        outArray.add(CFFacility(inArray.getJSONObject(i)))
                    }
                }
            }.toList()
        }
    }
}
