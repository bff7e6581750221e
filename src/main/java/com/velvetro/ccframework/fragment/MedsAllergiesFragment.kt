/*
 * Shows one health profile's medication list and an editable allergies field, and saves the
 * allergies when they were changed on leaving the screen. The caller must set healthProfileId
 * before the fragment resumes. onResume reloads the profile list from the host, looks up that
 * profile, fills the summary, title, allergies field and RecyclerView, and records the loaded
 * allergies as a baseline. onPause compares the field against that baseline and, only if they
 * differ, writes the field into the profile and saves the whole list. Tapping a medication or the
 * add button pushes a MedicationEditFragment for this profile.
 */
package com.velvetro.ccframework.fragment

import app.symptoms.MedicationAdapter
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.fragment.BaseFragment
import com.velvetro.ccframework.R
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.renbetor.data.encounter.SCEMedication
import app.adapter.ListItem
import app.nav.NavAnimations

class MedsAllergiesFragment : BaseCcFragment() {
    private var profileSummary: TextView? = null
    private var addIcon: TextView? = null
    private var gridIcon: TextView? = null
    private var medicationList: RecyclerView? = null
    private var addButton: LinearLayout? = null
    private var gridButton: LinearLayout? = null
    private var allergiesEdit: EditText? = null
    private var allergiesContainer: LinearLayout? = null
    /**
     * Reloaded from the host on every resume and saved as a whole in onPause when the allergies
     * change.
     */
    private var healthProfileList: SCEHealthProfileList? = null
    /**
     * Stays null when no id was set or the lookup found nothing, which makes onPause skip saving.
     */
    private var healthProfile: SCEHealthProfile? = null
    private var healthProfileId: String? = null
    private var medicationAdapter: MedicationAdapter? = null
    /**
     * Holds the allergies as loaded in the last onResume; onPause compares the field against this
     * value to decide whether to save.
     */
    private var originalAllergies: String? = null

    fun getHealthProfileId(): String? {
        return healthProfileId
    }

    /**
     * Must be called before onResume. Without an id, onResume logs an error and fills in no
     * profile data.
     */
    fun setHealthProfileId(healthProfileId: String) {
        this.healthProfileId = healthProfileId
    }

    private fun hasAllergiesChanged(originalAllergies: String?, allergiesEdit: EditText?): Boolean {
        // The comparison ignores case and treats a null original as empty. Example: a null
        // original with an empty field gives false. An original of "Peanuts" with the field
        // reading "peanuts" also gives false, so a case-only edit is not saved.
        return !allergiesEdit?.text.toString().equals(originalAllergies ?: "", ignoreCase=true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = inflater.inflate(R.layout.fragment_meds_allergies, container, false)
        profileSummary = rootView.findViewById(R.id.profile_summary)
        addIcon = rootView.findViewById(R.id.add_icon)
        gridIcon = rootView.findViewById(R.id.grid_icon)
        medicationList = rootView.findViewById(R.id.medication_list)
        addButton = rootView.findViewById(R.id.add_button)
        gridButton = rootView.findViewById(R.id.grid_button)
        allergiesEdit = rootView.findViewById(R.id.allergies_edit)
        allergiesContainer = rootView.findViewById(R.id.container_allergies)

        allergiesEdit?.run {
            // A Done action with plain-text input, so the keyboard offers Done for this field.
            imeOptions = EditorInfo.IME_ACTION_DONE
            setRawInputType(InputType.TYPE_CLASS_TEXT)
            onFocusChangeListener = CursorVisibilityListener()
            // Any editor action moves focus to the container and hides the keyboard through
            // acHost. Returning false lets the default handling continue.
            setOnEditorActionListener { _, _, _ ->
                allergiesContainer?.requestFocus()
                acHost?.let { it.hideKeyboard(it, this) }
                false
            }
        }

        // The adapter, icons and button listeners are set up only when ccHost exists. Otherwise
        // medicationAdapter stays null and onResume attaches no adapter.
        ccHost?.let { host ->
            val medicationListener: (ListItem) -> Unit = { itemData ->
                val medication = itemData.getData() as SCEMedication?
                val id = medication?.id

                host.navigateTo(
                        MedicationEditFragment().apply {
                            // "0" is passed when the profile id or the tapped medication's id is
                            // null.
                            setHealthProfileId(this@MedsAllergiesFragment.getHealthProfileId() ?: "0")
                            setMedId(id ?: "0")
                        },
                        NavAnimations(BaseFragment.NavMode.PUSH)
                )
            }

            medicationAdapter = MedicationAdapter(inflater, host, medicationListener)

            addIcon?.apply {
                typeface = host.iconTypefaces?.getTypeface("fontawesome")
                text = host.getIconGlyph(2000, "fa-plus")
            }
            gridIcon?.apply {
                typeface = host.iconTypefaces?.getTypeface("fontawesome")
                text = host.getIconGlyph(2000, "fa-th")
            }

            addButton?.setOnClickListener {
                host.navigateTo(
                        MedicationEditFragment().apply {
                            // No medication id is set here, unlike the tap on a list item.
                            setHealthProfileId(this@MedsAllergiesFragment.healthProfileId ?: "0")
                        },
                        NavAnimations(BaseFragment.NavMode.PUSH)
                )
            }
            gridButton?.setOnClickListener { host.reorderBackStack() }
        }
        return rootView
    }

    override fun onPause() {
        super.onPause()
        ccHost?.let {
            // Nothing is written if onResume had no id or found no profile, or if the text matches
            // the baseline ignoring case.
            if (healthProfile != null && hasAllergiesChanged(originalAllergies, allergiesEdit)) {
                firebaseEvent("update_meds", "type" to it.getString(R.string.ACMSG_EVENT_MEDS_ALLERGIES), "field" to it.getString(R.string.ACMSG_EVENT_ALLERGIES))

                // The profile object is changed first, then put back into the list, and the whole
                // list is saved through the host.
                healthProfile?.allergies = allergiesEdit?.text.toString()
                healthProfile?.let { healthProfileList?.updateHealthProfile(it) }
                healthProfileList?.save(it)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        ccHost?.let { host ->
            healthProfileList = SCEHealthProfileList().apply { load(host) }
            // A local copy of the mutable property, so the null check below smart-casts it to
            // String.
            val healthProfileId = healthProfileId
            if (healthProfileId == null) {
                Log.e(TAG, "onResume():: healthProfileId == null")
                // Nothing below runs without an id, so the summary, title, allergies field and
                // list are not filled.
                return
            }
            Log.i(TAG, "onResume():: healthProfileId != null")
            healthProfile = healthProfileList?.getHealthProfile(healthProfileId)
            profileSummary?.text = healthProfile?.let { host.formatProfileString(R.array.CCNAME_ProfileMedicationsAllergies, it) }

            title = healthProfile?.name ?: ""
            host.setTitle(title)

            // Taken as the baseline for hasAllergiesChanged in onPause.
            originalAllergies = healthProfile?.allergies
            // When the profile has no allergies, the field keeps its current text instead of being
            // cleared.
            if (healthProfile?.allergies != null) {
                allergiesEdit?.setText(healthProfile?.allergies)
            }

            if (healthProfile?.medications == null) {
                Log.e(TAG, "healthProfile.medications was null")
                // With no medication list, the RecyclerView gets no new items or adapter on this
                // resume.
                return
            }
            Log.i(TAG, "onResume():: healthProfile.getMedications() != null")
            val medications = healthProfile?.medications ?: return
            ArrayList<ListItem>(medications.size).apply {
                for (i in 0 until medications.size) {
                    // Each row shows the medication name ("" if null) and is keyed by the hashCode
                    // of its id (0 if null). It carries the SCEMedication itself, which the click
                    // listener reads back through getData.
                    val profileItem = ListItem(medications[i].name ?: "", medications[i].id?.hashCode() ?: 0)
                    profileItem.setData(medications[i])
                    add(profileItem)
                }
            }.also {
                medicationAdapter?.setItems(it)
                // The adapter is attached again on each resume after its items are replaced.
                medicationList?.adapter = medicationAdapter
            }
        }
    }

    override fun onStart() {
        super.onStart()
        firebaseScreenView(ccHost?.getString(R.string.ACMSG_MEDICATIONS_ALLERGIES))
    }

    /**
     * Shows the cursor in the allergies field only while it has focus and ignores views that are
     * not EditText.
     */
    private inner class CursorVisibilityListener : View.OnFocusChangeListener {
        override fun onFocusChange(view: View, hasFocus: Boolean) {
            if (view is EditText) {
                view.isCursorVisible = hasFocus
            }
        }
    }

    companion object {
        private const val TAG = "CCFragMedsAllergies"
    }
}
