/*
 * Holds the data of one symptom encounter: the patient's age group, age and gender, the topics
 * viewed, the triage options and the chosen symptoms. SymptomEncounter owns one instance, changes
 * its lists in place and swaps in a new one on reset.
 */
package app.renbetor.encounter

import android.util.Log
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.renbetor.data.encounter.SCETriageOption

class EncounterState() {
    var ageGroup : SymptomEncounter.AgeGroup? = null
    var age: Int = 0
    var gender: SCEHealthProfile.Gender? = null
    private val searchHistory: MutableList<String> = ArrayList()
    val recentSearches: MutableList<String> = ArrayList()
    var topics: MutableList<Topic> = ArrayList()
    var triageOptions: MutableList<SCETriageOption> = ArrayList()
    var selectedSymptoms: MutableList<Symptom> = ArrayList()

    /**
     * Logs one line per topic with its title and type, in list order, which addTopic keeps newest
     * first.
     */
    fun logTopicsViewed() {
        for (t in topics) {
            Log.e("SCEEncounterSummary", "topicViewed("+t.title+", "+t.type+")")
        }
    }

    companion object {

    }
}
