/*
 * Drives one symptom encounter for the host activity. It keeps the current step, topic code and
 * search text, and reads and writes age, age group and gender through an EncounterState, which
 * reset replaces with a new one. Analytics labels come from the host's string resources. Topics,
 * symptoms and recent searches are kept newest first by inserting or moving entries at the front
 * of the state's lists. Adding a topic empties the triage options and the selected symptoms.
 */
package app.renbetor.encounter

import android.util.Log
import app.host2.CCHostActivity
import com.pelrolin.myach.R.string as StringIds
import app.renbetor.ConfigValues
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile

class SymptomEncounter(private val ccHost: CCHostActivity) {

    var topicCode: String? = null
    var chiefComplaint: String? = null
    var isActive = false
    var step = 0
    var searchText: String = ""

    /**
     * Set when the encounter is started from a saved profile: true for the user's own profile
     * (ProfileSelectFragment passes SCEHealthProfile.isSelf). The encounter labels then use the
     * "you" text instead of the profile name.
     */
    private var complete = false

    fun setComplete(complete: Boolean) {
        this.complete = complete
    }

    fun isComplete(): Boolean {
        return complete
    }

    /**
     * Reads CHILD when no group is set. Setting a group directly stores -1 as the age, so an age
     * that no longer fits the group is not kept.
     */
    var ageGroup: AgeGroup
        get() = state.ageGroup?:AgeGroup.CHILD
        set(ageGroup) { state.ageGroup = ageGroup; state.age = -1}

    val ageGroupValue : String
        get() = when(ageGroup) {
            // ADULT, and any other value, gets the adult label.
            AgeGroup.CHILD -> ccHost.getString(StringIds.analytics_event_value_child)
            else -> ccHost.getString(StringIds.analytics_event_value_adult)
        }


    var age: Int
        get() = state.age
        set(value) {
            state.age = value
            // An age below the configured medium limit is CHILD. With a limit of 18, age 17 gives
            // CHILD and 18 gives ADULT.
            state.ageGroup = if (value < ConfigValues.getMediumLimit()) { AgeGroup.CHILD } else { AgeGroup.ADULT }
        }

    /**
     * An unset gender reads as ANY.
     */
    var gender : SCEHealthProfile.Gender
        get() = state.gender?:SCEHealthProfile.Gender.ANY
        set(gender) {state.gender = gender}


    /**
     * Reads state.gender directly, so an unset gender gives "A", the same as ANY.
     */
    val genderLabel: String
        get() = if (state.gender == SCEHealthProfile.Gender.MALE) {"M"}
            else if (state.gender == SCEHealthProfile.Gender.FEMALE) {"F"}
            else {"A"}

    /**
     * Returns the first topic of type "symptom". Because addTopic inserts at the front, this is
     * the most recently added one.
     */
    fun findSymptomTopic(): Topic? {
        for (t in state.topics) {
            if (t.type == "symptom") {
                return t
            }
        }

        return null
    }



    val stepLabel: String
        get() = when(step) {
            1 -> ccHost.getString(StringIds.analytics_event_value_step_1)
            2 -> ccHost.getString(StringIds.analytics_event_value_step_2)
            3 -> ccHost.getString(StringIds.analytics_event_value_step_3)
            else -> {
                // Any step outside 1 to 3, including the starting 0, is logged and gives an empty
                // label.
                Log.e("SCEEncounter", "getStepCurrentlyOnLabel():: returning empty String for step $step")
                ""
            }
        }

    fun reset() {
        // Only the state and these two fields are cleared. Step, search text, isActive and
        // complete keep their values. Code that still holds the old state's lists keeps the old
        // data.
        state = EncounterState()
        topicCode = null
        chiefComplaint = null
    }

    fun onSearch(search : String) {
    }

    /** The body area picked on the body map, and where the encounter started (1: the symptom browser). */
    private var bodyArea: String? = null
    private var source = 0

    fun setBodyArea(title: String) {
        bodyArea = title
    }

    fun setSource(source: Int) {
        this.source = source
    }

    /**
     * A null value is ignored. A value with no case-insensitive match is inserted at the front. A
     * match is replaced in the same slot by the new spelling: adding "cough" to ["Cough","fever"]
     * gives ["cough","fever"].
     */
    fun addRecentSearch(v: String?) {
        if (v != null) {
            val list = state.recentSearches
            var found = false
            for (i in list.indices) {
                if (list[i].equals(v, ignoreCase = true)) {
                    list.add(i + 1, v)
                    list.removeAt(i)
                    found = true
                }
            }

            if (found == false) {
                list.add(0, v)
            }
        }
    }


    fun selectSymptom(symptom:Symptom) {
        Log.e("SCEEncounter", "selectSymptom()::" + symptom.details)
        var found = false
        val symptoms = state.selectedSymptoms
        for (i in symptoms.indices) {
            // Ids are compared ignoring case. A matching symptom is removed and the new object is
            // put at index 0, which is the entry TriageMatcher reads. A symptom with no match is
            // inserted at index 0.
            if (symptoms.get(i).id.equals(symptom.id, ignoreCase = true)) {
                symptoms.removeAt(i)
                symptoms.add(0, symptom)
                found = true
            }
        }

        if (found == false) {
            symptoms.add(0, symptom)
        }

        state.selectedSymptoms = symptoms
    }



    fun addTopic(topicStub: Topic) {
        val topics = state.topics
        // Any earlier topic with the same id, ignoring case, is removed before the new one goes to
        // the front, so adding B to [A,B] gives [B,A].
        topics.removeAll{ it.id.equals(topicStub.id, ignoreCase = true)}

        topics.add(0, topicStub)

        state.topics = topics
        // Every added topic starts with empty triage options and no selected symptoms.
        state.triageOptions = ArrayList(0)
        state.selectedSymptoms = ArrayList(0)

        state.logTopicsViewed()
    }


    enum class AgeGroup(private val stringValue: String, private val intValue: Int) {
        ADULT("adult",0), CHILD("child",1);

        override fun toString(): String {
            return stringValue
        }
    }

    companion object {

    }



    /**
     * Only reset replaces this object. Callers change its contents in place.
     */
    var state = EncounterState()
        private set

}
