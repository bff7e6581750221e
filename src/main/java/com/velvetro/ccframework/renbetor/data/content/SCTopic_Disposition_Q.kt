/*
 * Parses one disposition question: sequence, urgent-care flag, age bounds in days and a gender
 * filter, and keeps a reference to its owning disposition. Fields are read in order inside one
 * try, so a failure stops all later fields.
 */
package com.velvetro.ccframework.renbetor.data.content

import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile
import json.JsonableBase
import org.json.JSONObject

class SCTopic_Disposition_Q(jso: JSONObject, val topicDisposition: SCTopic_Disposition) : JsonableBase() {


    companion object {

        // Json properties
        protected const val PROP_SEQUENCE = "sequence"
        protected const val PROP_URGENTCARE = "urgentcare"
        protected const val PROP_MAX_AGE_DAYS = "maxAgeInDays"
        protected const val PROP_MIN_AGE_DAYS = "minAgeInDays"
        protected const val PROP_GENDER = "gender"

    }


    // Public properties
    var id: String? = null
    var seq = 0
        private set
    var text: String? = null
    var isUrgentCare = false
        private set
    /**
     * Null means the JSON gave no bound.
     */
    var maxAgeInDays: Int? = null
    var minAgeInDays: Int? = null
    var gender: SCEHealthProfile.Gender? = null

    var firstaidid: String? = null
    var firstaidtitle: String? = null

    // VIRTUAL CARE SUPPORT:
    var telemedicine: String? = null


    init {
        fromJSON(jso)
    }


    override fun fromJSON(jso: JSONObject) {

        // For example, a non-numeric sequence string throws here, which leaves urgentcare, the age
        // bounds and gender unset.
        try {

            fromJSONShallow(jso)

            if (jso.has(PROP_SEQUENCE))
                seq = jso.getString(PROP_SEQUENCE).toInt()

            if (jso.has(PROP_URGENTCARE))
                isUrgentCare = jso.getBoolean(PROP_URGENTCARE)

            if (jso.has(PROP_MAX_AGE_DAYS))
                maxAgeInDays = jso.getInt(PROP_MAX_AGE_DAYS)

            if (jso.has(PROP_MIN_AGE_DAYS))
                minAgeInDays = jso.getInt(PROP_MIN_AGE_DAYS)

            if (jso.has(PROP_GENDER)) {
                // Only "M" and "F" map to a specific gender; any other string, including "m",
                // becomes ANY. A missing key leaves gender null, which is distinct from ANY.
                when (jso.getString(PROP_GENDER)) {
                    "M" -> gender = SCEHealthProfile.Gender.MALE
                    "F" -> gender = SCEHealthProfile.Gender.FEMALE
                    else -> gender = SCEHealthProfile.Gender.ANY
                }
            }

        } catch (e: Exception) {

            e.printStackTrace()

        }
    }
}
