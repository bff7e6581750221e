/*
 * Picks labels from the host activity's string-array resources, choosing an entry by the state of
 * an encounter or health profile and filling in its topic code or name.
 */
package app.util2

import app.host.HostActivity
import app.renbetor.encounter.SymptomEncounter
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile

class ResourceStringProvider(
    private val acHost: HostActivity
) {

    companion object {

    }

    internal fun getEncounterLabel(
        resourceId: Int,
        encounter: SymptomEncounter
    ): String {

        val strings = acHost.getResources().getStringArray(resourceId)

        // Entry 0 serves a complete encounter or a non-child one without a topic, entry 1 a child
        // without a topic, and entry 2 is a format taking the topic code.
        val hint =
            if (encounter.topicCode == null) {

                if (encounter.ageGroup == SymptomEncounter.AgeGroup.CHILD) {

                    strings[1]
                }
                else {

                    strings[0]
                }
            }
            else {

                if (encounter.isComplete()) {

                    strings[0]
                }
                else {

                    String.format(strings[2], encounter.topicCode)
                }
            }

        return hint
    }

    fun getProfileLabel(
        resourceId: Int,
        healthProfile: SCEHealthProfile
    ): String {

        val strings = acHost.getResources().getStringArray(resourceId)

        val hint =
            if (healthProfile.isSelf) {

                strings[0]
            }
            else {

                // Entry 1 is skipped here; a profile that is not the user's own needs an array of
                // at least three entries.
                String.format(strings[2], healthProfile.name)
            }

        return hint
    }

    fun getString(
        resourceId: Int,
        name: String
    ): String {

        val string = acHost.getString(resourceId, name)

        return string
    }

}
