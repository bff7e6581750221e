/*
 * Decides whether a triage option applies to a symptom. isMatch applies platform, level,
 * emergency, telemedicine-name and first-aid filters in turn, then falls through to checkSchedule,
 * which compares the current weekday and time with each schedule entry. These methods read the
 * fields but never change them.
 */
package com.velvetro.ccframework.renbetor.data.encounter

import android.util.Log
import app.renbetor.encounter.CommaIntList
import app.renbetor.encounter.Symptom
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOElement
import java.util.Calendar
import java.util.TimeZone

class SCETriageOption {
    var element: DALVEZOElement? = null
    var ordinal: Int = 0
    var platform: String? = null
    var urgent_care: Boolean = false
    var first_aid: Boolean = false
    val levels = mutableListOf<Int>()
    val telemedicine = mutableListOf<String>()
    val schedule = mutableListOf<CommaIntList>()

    /**
     * Returns true for an empty schedule, or when any entry lists today's weekday and the current
     * HHMM time lies within its minAge..maxAge bounds, inclusive. For example, 14:35 gives 1435,
     * which falls inside 900..1700.
     */
    private fun checkSchedule(): Boolean {
        if (schedule.isEmpty()) return true
        for (i in schedule.indices) {
            val cal = try {
                // The entry's label is the time zone ID. If the lookup throws, the default zone is
                // used.
                Calendar.getInstance(TimeZone.getTimeZone(schedule[i].label))
            } catch (e: Exception) {
                Calendar.getInstance()
            }
            val currentDay = cal?.get(Calendar.DAY_OF_WEEK)
            Log.w(TAG, "checkSchedule()::currentDay=$currentDay")
            // Current time encoded as HHMM in the schedule's time zone
            val currentTime = cal.get(Calendar.HOUR_OF_DAY) * 100 +
                    cal.get(Calendar.MINUTE)
            Log.w(TAG, "checkSchedule()::currentTime=$currentTime")
            for (ii in schedule[i].values.indices) {
                // Compared with Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday).
                val day = schedule[i].values[ii].toInt()
                if (currentDay != null && (day == currentDay) &&
                        currentTime >= schedule[i].minAge && currentTime <= schedule[i].maxAge) {
                    Log.w(TAG, "checkSchedule()::returning true")
                    return true
                }
            }
        }
        Log.w(TAG, "checkSchedule()::returning false")
        return false
    }

    /**
     * The first failed check returns false, and an empty levels list always rejects.
     */
    fun isMatch(symptom: Symptom): Boolean {
        if (platform != "android" && platform != "all") return false
        if (levels.isEmpty()) return false
        val lv = levels.find {
            symptom.age == it
        }
        if (lv == null) {
            Log.w(TAG, "Not Found in Levels!")
            return false
        }
        Log.w(TAG, "Found it in Levels.")
        // Only urgent_care options require an emergency symptom.
        if (urgent_care && urgent_care != symptom.emergency)
            return false
        // A null symptom name skips this filter rather than failing it.
        if (telemedicine.isNotEmpty() && symptom.name != null) {
            val ss = telemedicine.find {
                it == symptom.name
            }
            if (ss == null) return false
        }
        // Here the category alone decides the result, and the schedule is never checked.
        if (first_aid) {
            Log.w(TAG, "first_aid=$first_aid s.first_aid_id=${symptom.category}")
            return !symptom.category.isNullOrEmpty()
        }
        return checkSchedule()
    }

    companion object {
        const val TAG = "SCETriageOption"
    }
}
