/*
 * Parses a disposition from JSON: a numeric level, plus a list of questions that are each parsed
 * into SCTopic_Disposition_Q with a back reference to this object. Parsing runs in the
 * constructor. Any exception is printed, and the fields keep whatever was set before the failure.
 */
package com.velvetro.ccframework.renbetor.data.content

import json.JsonableBase
import org.json.JSONObject

class SCTopic_Disposition(jso: JSONObject, val topic: SCTopic) : JsonableBase() {

    /**
     * These level values are not used within this class.
     */
    companion object {
        const val LEVEL_SELFCARE = 10
        const val LEVEL_CALL_POISON_CENTER = 85
        const val LEVEL_CALL911 = 100

        const val LEVEL_CALL_DENTOFF = 19
        const val LEVEL_CALL_DOCOFF = 20

        const val LEVEL_CALL_DENT24HR = 64
        const val LEVEL_CALL_DOC24HR = 65

        const val LEVEL_CALL_DENT_DOC = 89
        const val LEVEL_CALL_DR_NOW_OR_GOTO_ER = 90
        const val LEVEL_GOTO_ER = 95
        const val LEVEL_CALL_ER_NOW = 93
        const val LEVEL_GOTO_LABOR_DELIVERY = 94


        // Json properties
        protected const val PROP_LEVEL = "level"
        protected const val PROP_QUESTIONS = "questions"
    }

    var level = 0
        private set
    val questions = mutableListOf<SCTopic_Disposition_Q>()
    var text = ""


    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {

        try {

            fromJSONShallow(jso)

            if (jso.has(PROP_LEVEL))
                // The level is read as a string and converted with toInt, so a non-numeric value
                // throws; the catch below then leaves level at 0 and skips the questions.
                level = jso.getString(PROP_LEVEL).toInt()

            if (jso.has(PROP_QUESTIONS)) {
                val jar = jso.getJSONArray(PROP_QUESTIONS)
                // The list is cleared before it is filled, so calling fromJSON again replaces the
                // questions instead of appending to them.
                questions.clear()
                for (i in 0 until jar.length()) {
                    val jo = jar.getJSONObject(i)            // Get item's JSON
                    questions.add(SCTopic_Disposition_Q(jo, this))
                }
            }

        } catch (e: Exception) {

            e.printStackTrace()

        }
    }

    /**
     * An index out of range throws, whereas getById returns null when no question matches.
     */
    operator fun get(i: Int): SCTopic_Disposition_Q {
        return (questions[i])
    }

    /**
     * This is a linear scan; with duplicate ids the first match is returned.
     */
    fun getById(id: String): SCTopic_Disposition_Q? {
        for (i in 0 until questions.size) {
            if (questions[i].id == id)
                return questions[i]
        }
        return null
    }

    fun size(): Int {
        return (questions.size)
    }

}
