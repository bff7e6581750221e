/*
 * Shows the progress screen for the symptom encounter held by the host activity. onCreateView
 * inflates the layout, binds every view to a nullable field, sets icon fonts and click handlers,
 * then fills the dividers, profile name, age and gender from the encounter. updateStatus sets the
 * title, detail and coloured dividers for the encounter's step, and for step 3 it reads the first
 * selected symptom. getAgeText treats age as a count of days, picks a unit word by locale and
 * stores it in the encounter's searchText, then formats a singular or plural phrase.
 */
package renbetor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.pelrolin.myach.R.color as AppColors
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import app.renbetor.encounter.Symptom
import app.renbetor.encounter.SymptomEncounter
import com.velvetro.ccframework.fragment.BaseCcFragment

class SymptomStatusFragment : BaseCcFragment() {
    /**
     * Stays null when onCreateView finds no host, so updateStatus, getAgeText and the gender
     * lookup fall back to their defaults.
     */
    private var encounter: SymptomEncounter? = null

    private var backLayout: LinearLayout? = null
    private var profileLayout : LinearLayout? = null
    /**
     * Set only by step 3 of updateStatus, to the first entry of the encounter's selectedSymptoms.
     */
    private var selectedEntry: Symptom? = null
    private var userIcon: TextView? = null
    private var statusText: TextView? = null
    private var backIcon: TextView? = null
    private var profileName: TextView? = null
    private var ageText: TextView? = null
    private var genderText: TextView? = null
    private var detailText: TextView? = null
    private var contactIcon: TextView? = null
    private var cancelIcon: TextView? = null
    private var gridIcon: TextView? = null
    private var firstDivider: View? = null
    private var secondDivider: View? = null
    private var thirdDivider: View? = null
    private var closeLayout: LinearLayout? = null
    /**
     * Kotlin's toString on a null receiver returns "null", so a missing encounter or gender gives
     * "null", which onCreateView maps to genderAny.
     */
    private fun getGender(): String {
        return encounter?.gender.toString()
    }

    /**
     * The final "" is reached only if topicCode becomes null between the check and the read.
     */
    private fun getProfileName(): String {
        if (encounter?.topicCode == null) {
            return this@SymptomStatusFragment.ccHost?.getString(StringIds.noProfile) ?: "NO PROFILE"
        }
        return encounter?.topicCode ?: ""
    }

    // Steps 1 to 3 fill in one more progress divider each; other values leave the view as is
    fun updateStatus(step: Int) {
        // Needs the host as the context for strings and colours; without one, no view changes.
        val ccHost: CCHostActivity = this@SymptomStatusFragment.ccHost ?: return
        when (step) {
            1 -> {
                statusText?.text = ccHost.getString(StringIds.stepOneTitle)
                firstDivider?.setBackgroundColor(ContextCompat.getColor(ccHost, AppColors.stepComplete))
                detailText?.text = ccHost.getString(StringIds.stepOneDetail)
            }
            2 -> {
                statusText?.text = ccHost.getString(StringIds.stepTwoTitle)
                firstDivider?.setBackgroundColor(ContextCompat.getColor(ccHost, AppColors.stepComplete))
                secondDivider?.setBackgroundColor(ContextCompat.getColor(ccHost, AppColors.stepComplete))
                detailText?.text = ccHost.getString(StringIds.stepTwoDetail)
            }
            3 -> {
                val state = encounter?.state
                val list = state?.selectedSymptoms
                // A null state or list leaves selectedEntry null, so detailText receives a null
                // summary.
                selectedEntry = list?.get(0)
                statusText?.text = ccHost.getString(StringIds.stepThreeTitle)
                firstDivider?.setBackgroundColor(ContextCompat.getColor(ccHost, AppColors.stepComplete))
                secondDivider?.setBackgroundColor(ContextCompat.getColor(ccHost, AppColors.stepComplete))
                thirdDivider?.setBackgroundColor(ContextCompat.getColor(ccHost, AppColors.stepComplete))
                detailText?.text = selectedEntry?.summary
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(LayoutIds.symptomStatusFragment, container, false)
        // Without a host, the bare layout is returned with no fields bound, so later safe calls on
        // the views do nothing.
        val ccHost: CCHostActivity = this@SymptomStatusFragment.ccHost ?: return view
        encounter = ccHost.getEncounter()
        userIcon = view.findViewById(ResIds.userIcon)
        statusText = view.findViewById(ResIds.statusText)
        backIcon = view.findViewById(ResIds.backIcon)
        profileName = view.findViewById(ResIds.profileName)
        ageText = view.findViewById(ResIds.ageText)
        genderText = view.findViewById(ResIds.genderText)
        detailText = view.findViewById(ResIds.detailText)
        contactIcon = view.findViewById(ResIds.contactIcon)
        cancelIcon = view.findViewById(ResIds.cancelIcon)
        gridIcon = view.findViewById(ResIds.gridIcon)
        firstDivider = view.findViewById(ResIds.firstDivider)
        secondDivider = view.findViewById(ResIds.secondDivider)
        thirdDivider = view.findViewById(ResIds.thirdDivider)
        closeLayout = view.findViewById(ResIds.closeLayout)
        backLayout = view.findViewById(ResIds.backLayout)
        profileLayout = view.findViewById(ResIds.profileLayout)
        // Each typeface goes with its glyph set: the fontawesome icons use 2000 and the ionicons
        // icon uses 2001, so changing one side means changing the other.
        gridIcon?.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
        gridIcon?.text = ccHost.getIconGlyph(2000, "fa-th")
        cancelIcon?.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
        cancelIcon?.text = ccHost.getIconGlyph(2000, "fa-times")
        contactIcon?.typeface = ccHost.iconTypefaces?.getTypeface("ionicons")
        contactIcon?.text = ccHost.getIconGlyph(2001, "ion-md-contact")
        backIcon?.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
        backIcon?.text = ccHost.getIconGlyph(2000, "fa-times")
        userIcon?.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
        userIcon?.text = ccHost.getIconGlyph(2000, "fa-user-circle")
        // Close goes to the landing menu, both back targets call onBackPressed, and the profile
        // area pops the back stack to the profile selection entry.
        closeLayout?.setOnClickListener {
            ccHost.showLandingMenu()
        }
        backIcon?.setOnClickListener {
            ccHost.onBackPressed()
        }
        backLayout?.setOnClickListener {
            ccHost.onBackPressed()
        }
        profileLayout?.setOnClickListener {
            ccHost.popBackStackTo("CCFragProfileSelect")
        }
        // Must run after the divider and text views are bound above, or the step colours would go
        // to null fields.
        encounter?.let { updateStatus(it.step) }
        profileName?.text = getProfileName()
        // Can also write the unit word into encounter.searchText as a side effect.
        ageText?.text = getAgeText()
        // Uses the fragment's own getString. For example, "Female" gives genderFemale, and an
        // absent encounter gives genderAny.
        genderText?.text = getString(
            when (getGender()) {
                "Female" -> StringIds.genderFemale
                "Male" -> StringIds.genderMale
                else -> StringIds.genderAny
            }
        )
        // Logs the encounter's stepLabel, or an empty string when it is absent.
        firebaseEvent("view_symptom_status", "progress" to encounter?.stepLabel.orEmpty())
        return view
    }

    override fun onStart() {
        super.onStart()
        val ccHost: CCHostActivity? = this@SymptomStatusFragment.ccHost
        // The screen name is null when there is no host.
        firebaseScreenView(ccHost?.getString(StringIds.symptomStatusScreen))
    }

    fun getAgeText(): String {
        // Defaults to 1 when the encounter or its age is absent.
        val age = encounter?.age ?: 1
        // The unit is chosen only when searchText is exactly empty. An already set word is kept
        // even if age changes. A null encounter skips this block, and the later elvis returns "".
        if (encounter?.searchText == "") {
            // Spanish words are used only for locale "es"; every other locale gets English.
            if (this@SymptomStatusFragment.ccHost?.getAppLocale()?.scapi_locale == "es") {
                // For example, age 60 is not under 30 but is under 365, so the unit is Months and
                // the plural branch gives "2 months old".
                if (age < 7) {
                    encounter?.searchText = "Días"
                } else if (age < 30) {
                    encounter?.searchText = "Semanas"
                } else if (age < 365) {
                    encounter?.searchText = "Meses"
                } else {
                    encounter?.searchText = "Años"
                }
            } else {
                if (age < 7) {
                    encounter?.searchText = "Days"
                } else if (age < 30) {
                    encounter?.searchText = "Weeks"
                } else if (age < 365) {
                    encounter?.searchText = "Months"
                } else {
                    encounter?.searchText = "Years"
                }
            }
        }
        // The singular form is used only at the exact boundaries 1, 7, 30 and 365. For example, 7
        // gives Weeks and then "1 week old". Spanish phrases omit "old".
        return if (age == 1 || age == 7 || age == 30 || age == 365) {
            when (encounter?.searchText ?: return "") {
                "Months" -> "${age / 30} month old"
                "Days" -> "$age day old"
                "Weeks" -> "${age / 7} week old"
                "Years" -> "${age / 365} year old"
                "Días" -> "$age día"
                "Semanas" -> "${age / 7} semana"
                "Meses" -> "${age / 30} mes"
                "Años" -> "${age / 365} año"
                else -> ""
            }
        } else {
            // Integer division truncates. For example, 20 days gives Weeks and then "2 weeks old",
            // and any unrecognised unit word yields "".
            when (encounter?.searchText ?: return "") {
                "Months" -> "${age / 30} months old"
                "Days" -> "$age days old"
                "Weeks" -> "${age / 7} weeks old"
                "Years" -> "${age / 365} years old"
                "Días" -> "$age días"
                "Semanas" -> "${age / 7} semanas"
                "Meses" -> "${age / 30} meses"
                "Años" -> "${age / 365} años"
                else -> ""
            }

        }
    }
}
