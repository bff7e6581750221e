/*
 * Edits one medication inside a stored health profile. On every resume it reloads the profile list
 * and finds the profile by id. With no med id it starts a blank medication; otherwise it fills the
 * inputs from the stored one. Text watchers on the inputs set a change flag, which dims or enables
 * the save button and decides whether cancel and back ask before discarding. Saving copies the
 * input text into the medication, adds or updates it in the profile, writes the profile back into
 * the list and saves the list through the host. Callers set the profile id, and the med id when
 * editing, before the fragment resumes.
 */
package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import app.nav.OnActionListener
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.renbetor.data.encounter.SCEMedication
import app.util2.IdGenerator
import com.afollestad.materialdialogs.MaterialDialog

class MedicationEditFragment : BaseCcFragment() {

    /**
     * When this is null, onResume loads the list but wires no delete button, change watchers or
     * guarded back action.
     */
    private var healthProfileId: String? = null

    /**
     * Replaced with a freshly loaded list on every onResume, so edits saved elsewhere are picked
     * up.
     */
    private var healthProfiles: SCEHealthProfileList? = null
    /**
     * Looked up from healthProfiles by healthProfileId, and null if no profile has that id.
     */
    private var healthProfile: SCEHealthProfile? = null
    /**
     * Null means add mode. saveMedication fills it after the first add, so a second save in the
     * same session updates the medication instead of adding a duplicate.
     */
    private var medId: String? = null
    private var medication: SCEMedication? = null

    /**
     * Changed through setHasNewChanges, which keeps the save button's look and clickability in
     * step with this flag.
     */
    private var hasNewChanges: Boolean = false

    private var nameInput: EditText? = null
    private var dosageInput: EditText? = null
    private var strengthInput: EditText? = null
    private var frequencyInput: EditText? = null
    private var rxNumberInput: EditText? = null
    private var notesInput: EditText? = null

    private var callPharmacyButton: LinearLayout? = null
    private var deleteButton: LinearLayout? = null
    private var cancelButton: LinearLayout? = null
    private var saveButton: LinearLayout? = null
    private var saveIcon: TextView? = null
    private var callIcon: TextView? = null
    private var deleteIcon: TextView? = null
    private var menuIcon: TextView? = null

    private var extraLayout: LinearLayout? = null

    companion object

    /**
     * Shows the cursor only while a field has focus; views that are not EditText are ignored.
     */
    private class CursorVisibilityFocusListener : View.OnFocusChangeListener {
        override fun onFocusChange(view: View, hasFocus: Boolean) {
            val editText: EditText = view as? EditText ?: return
            editText.setCursorVisible(hasFocus)
        }
    }

    /**
     * Sets the change flag in beforeTextChanged, so any text change counts as an edit, including
     * setText calls made after the watcher is attached.
     */
    protected inner class ChangeTrackingWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable) {}

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            setHasNewChanges(true)
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }


    fun setHealthProfileId(healthProfileId: String) {
        this.healthProfileId = healthProfileId
    }

    fun setMedId(medId: String) {
        this.medId = medId
    }

    fun setMedication(medication: SCEMedication?) {
        this.medication = medication
    }

    /**
     * Updates the button before storing the flag. Passing false dims the save background to half
     * alpha and makes the button unclickable.
     */
    fun setHasNewChanges(hasNewChanges: Boolean) {
        Log.i("CCFragMedEdit", "setNewChanges: $hasNewChanges")
        if (hasNewChanges) {
            enableSaveButton()
        } else {
            disableSaveButton()
        }
        this.hasNewChanges = hasNewChanges
    }

    fun hasNewChanges(): Boolean {
        Log.i("CCFragMedEdit", "areNewChanges(): $hasNewChanges")
        return hasNewChanges
    }

    /**
     * Inflates and binds the views. Icons, title and click handlers are set up only when ccHost is
     * present.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view: View = inflater.inflate(LayoutIds.fragment_medication_edit, container, false)

        nameInput = view.findViewById<EditText>(ResIds.edit_med_name)
        dosageInput = view.findViewById<EditText>(ResIds.edit_med_dosage)
        strengthInput = view.findViewById<EditText>(ResIds.edit_med_strength)
        frequencyInput = view.findViewById<EditText>(ResIds.edit_med_frequency)
        rxNumberInput = view.findViewById<EditText>(ResIds.edit_med_rx_number)
        notesInput = view.findViewById<EditText>(ResIds.edit_med_notes)
        callPharmacyButton = view.findViewById<LinearLayout>(ResIds.button_call_pharmacy)
        deleteButton = view.findViewById<LinearLayout>(ResIds.button_delete)
        cancelButton = view.findViewById<LinearLayout>(ResIds.button_cancel)
        callIcon = view.findViewById<TextView>(ResIds.icon_call)
        deleteIcon = view.findViewById<TextView>(ResIds.icon_delete)
        menuIcon = view.findViewById<TextView>(ResIds.icon_menu)
        saveButton = view.findViewById<LinearLayout>(ResIds.button_save)
        saveIcon = view.findViewById<TextView>(ResIds.icon_save)
        extraLayout = view.findViewById<LinearLayout>(ResIds.layout_extra)

        val host = ccHost
        if (host != null) {
            title = host.getString(StringIds.title_medication)!!
            callIcon?.setTypeface(host.iconTypefaces?.getTypeface("fontawesome"))
            callIcon?.setText(host.getIconGlyph(2000, "fa-phone"))
            deleteIcon?.setTypeface(host.iconTypefaces?.getTypeface("fontawesome"))
            deleteIcon?.setText(host.getIconGlyph(2000, "fa-trash-o"))
            menuIcon?.setTypeface(host.iconTypefaces?.getTypeface("fontawesome"))
            menuIcon?.setText(host.getIconGlyph(2000, "fa-th"))
            saveIcon?.setTypeface(host.iconTypefaces?.getTypeface("fontawesome"))
            saveIcon?.setText(host.getIconGlyph(2000, "fa-chevron-circle-right"))

            // Save is routed through validateAndSave, so a blank name or a missing profile or
            // medication only shows a toast.
            saveButton?.setOnClickListener(View.OnClickListener { validateAndSave() })

            // Cancel goes straight to the landing menu when nothing changed. Otherwise it asks
            // through the discard dialog first.
            cancelButton?.setOnClickListener(
                View.OnClickListener {
                    if (!hasNewChanges()) {
                        host.showLandingMenu()
                    } else {
                        showDiscardDialog(object : OnActionListener {
                            override fun onAction() {
                                host.showLandingMenu()
                            }
                        })
                    }
                })

            // loadPharmacy is called once to test for a pharmacy and again to read its phone for
            // the dial action; with none, a long toast is shown.
            callPharmacyButton?.setOnClickListener(View.OnClickListener {
                if (host.loadPharmacy() != null) {
                    val dialAction = ACDialAction(host)
                    dialAction.phone = host.loadPharmacy()?.phone
                    dialAction.execute()
                } else {
                    Toast.makeText(host, host.getString(StringIds.toast_no_pharmacy), Toast.LENGTH_LONG).show()
                }
            })
        }

        // This must run after the save listener is set. Android's setOnClickListener makes a view
        // clickable again, so calling this earlier would leave save clickable with no changes.
        setHasNewChanges(false)
        return view
    }

    /**
     * Replaces the guarded nav action from onResume with a plain back press, so the discard prompt
     * does not act once this screen is paused.
     */
    override fun onPause() {
        super.onPause()
        val host = ccHost
        host?.setNavAction(object : OnActionListener {
            override fun onAction() {
                ccHost?.onBackPressed()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        val host = ccHost
        if (host != null) {
            healthProfiles = SCEHealthProfileList()
            healthProfiles!!.load(host)

            if (healthProfileId == null) {
                Log.i("CCFragMedEdit", "onResume():: healthProfileId == null")
            } else {
                Log.e("CCFragMedEdit", "onResume():: healthProfileId != null")
                healthProfile = healthProfiles!!.getHealthProfile(healthProfileId)
                if (medId == null) {
                    Log.i("CCFragMedEdit", "onResume():: medId == null")
                    // New medication with empty fields and hints only; its id is assigned at first
                    // save.
                    medication = SCEMedication()
                    nameInput?.setHint(host.getString(StringIds.hint_med_name))
                    dosageInput?.setHint(host.getString(StringIds.hint_med_dosage))
                    strengthInput?.setHint(host.getString(StringIds.hint_med_strength))
                    frequencyInput?.setHint(host.getString(StringIds.hint_med_frequency))
                    notesInput?.setHint(host.getString(StringIds.hint_med_notes))
                } else {
                    Log.i("CCFragMedEdit", "onResume():: medId != null")
                    // When the medication already held by the fragment (from setMedication or an
                    // earlier resume) is an exact match for the stored one, the inputs are left
                    // alone, so text typed before a pause is kept.
                    var existingMed: SCEMedication? = null
                    if (healthProfile != null) {
                        existingMed = healthProfile!!.getMedication(medId ?: "")
                    }
                    val matched: Boolean = existingMed != null && medication?.isExactMatch(existingMed) == true

                    if (!matched) {
                        // Reloads from the profile. If the id is not found, medication becomes
                        // null, no field is filled, and validateAndSave will refuse to save.
                        medication = medId?.let { healthProfile?.getMedication(it) }
                        if (medication?.name != null) {
                            nameInput?.setText(medication?.name)
                        }
                        if (medication?.dosage != null) {
                            dosageInput?.setText(medication?.dosage)
                        }
                        if (medication?.strength != null) {
                            strengthInput?.setText(medication?.strength)
                        }
                        if (medication?.frequency != null) {
                            frequencyInput?.setText(medication?.frequency)
                        }
                        if (medication?.rx_number != null) {
                            rxNumberInput?.setText(medication?.rx_number)
                        }
                        if (medication?.notes != null) {
                            notesInput?.setText(medication?.notes)
                        }
                        // Clears the flag because setText above fires watchers attached during an
                        // earlier resume, which would otherwise mark the untouched form as edited.
                        setHasNewChanges(false)
                    }
                }

                // Only wired when a profile id is set, and rebound on each resume.
                deleteButton?.setOnClickListener {
                    val dialog: MaterialDialog = MaterialDialog(host)
                    dialog.title(StringIds.dialog_delete_title)
                    dialog.message(StringIds.dialog_delete_message)
                    dialog.positiveButton(StringIds.dialog_delete) {
                        // The analytics event is sent before the null checks, so it is logged even
                        // when nothing gets removed.
                        firebaseEvent("update_meds", "type" to host.getString(StringIds.analytics_type_delete), "field" to host.getString(StringIds.analytics_field_medication))

                        // Removal, write-back and save run only when both profile and list exist.
                        // medication is then cleared and the screen pops; otherwise the dialog
                        // just closes.
                        if (healthProfile != null && healthProfiles != null) {
                            if (medication != null && healthProfile != null) {
                                healthProfile!!.removeMedication(medication!!)
                            }
                            if (healthProfile != null && healthProfiles != null) {
                                healthProfiles!!.updateHealthProfile(healthProfile!!)
                            }
                            if (healthProfiles != null) {
                                healthProfiles!!.save(host)
                            }
                            medication = null
                            host.onBackPressed()
                        }
                    }
                    dialog.negativeButton(StringIds.dialog_cancel) {  }
                    dialog.show()
                }

                // Copied to a local val so the editor-action lambda holds a non-null reference. No
                // watcher or focus listener is attached to any field when the notes input is
                // missing.
                val cachedNotesInput: EditText? = notesInput
                if (cachedNotesInput != null) {
                    nameInput?.addTextChangedListener(ChangeTrackingWatcher())
                    nameInput?.setOnFocusChangeListener(CursorVisibilityFocusListener())

                    dosageInput?.addTextChangedListener(ChangeTrackingWatcher())
                    dosageInput?.setOnFocusChangeListener(CursorVisibilityFocusListener())

                    strengthInput?.addTextChangedListener(ChangeTrackingWatcher())
                    strengthInput?.setOnFocusChangeListener(CursorVisibilityFocusListener())

                    frequencyInput?.addTextChangedListener(ChangeTrackingWatcher())
                    frequencyInput?.setOnFocusChangeListener(CursorVisibilityFocusListener())

                    cachedNotesInput.addTextChangedListener(ChangeTrackingWatcher())
                    cachedNotesInput.setOnFocusChangeListener(CursorVisibilityFocusListener())

                    rxNumberInput?.addTextChangedListener(ChangeTrackingWatcher())
                    rxNumberInput?.setOnFocusChangeListener(CursorVisibilityFocusListener())

                    // Sets the Done action and a plain text input class on the notes field, so its
                    // keyboard shows Done.
                    cachedNotesInput.setImeOptions(EditorInfo.IME_ACTION_DONE)
                    cachedNotesInput.setRawInputType(InputType.TYPE_CLASS_TEXT)
                    cachedNotesInput.setOnEditorActionListener(
                        TextView.OnEditorActionListener { _, _, _ ->
                            hideKeyboard(cachedNotesInput)
                            false
                        })
                }

                // Back navigation asks before discarding unsaved edits and pops the screen
                // directly when there are none. onPause replaces this action.
                host.setNavAction(object : OnActionListener {
                    override fun onAction() {
                        if (hasNewChanges()) {

                            showDiscardDialog(object : OnActionListener {
                                override fun onAction() {
                                    host.onBackPressed()
                                }
                            })
                        } else {
                            host.onBackPressed()
                        }
                    }
                })
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val host = ccHost
        // Logs a screen view on every start, including returns from the background.
        firebaseScreenView(host?.getString(StringIds.screen_medication_edit))
    }

    /**
     * Saves only with a profile, a medication and a name that has a non-whitespace character.
     * Otherwise it shows a toast, falling back to the literal text when there is no host or the
     * string lookup returns null.
     */
    private fun validateAndSave() {
        if (nameInput != null) {
            if (healthProfile != null && nameInput != null && medication != null && hasNonBlankText(nameInput!!) == true) {
                saveMedication()
            } else {
                val host = ccHost
                var text: String = "Please enter med name"
                if (host != null) {
                    text = host.getString(StringIds.toast_enter_med_name) ?: "Please enter med name"
                }
                toast(text)
            }
        }
    }

    /**
     * Hides the keyboard first so it does not cover the dialog. Discard runs the listener; cancel
     * only closes the dialog.
     */
    private fun showDiscardDialog(listener: OnActionListener) {
        hideKeyboardForInputs()

        val host = ccHost
        if (host != null) {
            val dialog: MaterialDialog = MaterialDialog(host)
            dialog.title(StringIds.dialog_discard_title)
            dialog.positiveButton(StringIds.dialog_discard) { listener.onAction() }.negativeButton(StringIds.dialog_cancel) {  }.show()
        }
    }

    /**
     * The predicate trims every character up to and including space, so control characters count
     * as blank: "\t \n" trims to length 0 and returns false.
     */
    private fun hasNonBlankText(editText: EditText): Boolean {
        val text = editText.text.toString()
        return text!!.trim { it <= ' ' }.length > 0
    }

    private fun disableSaveButton() {
        // The alpha is set on the button's background drawable: 128 is half transparent, and
        // enableSaveButton restores 255.
        val drawable = saveButton?.background
        if (drawable != null) {
            drawable!!.alpha = 128
        }
        saveButton?.setClickable(false)
    }

    private fun enableSaveButton() {
        val drawable = saveButton?.background
        if (drawable != null) {
            drawable!!.alpha = 255
        }
        saveButton?.setClickable(true)
    }

    /**
     * Copies all six inputs into the medication. getText is never null for a bound field, so an
     * empty field stores "" and overwrites any earlier value.
     */
    private fun saveMedication() {
        val host = ccHost
        if (host != null) {
            if (nameInput?.text != null) {
                medication?.name = nameInput?.getText().toString()
            }
            if (dosageInput?.text != null) {
                medication?.dosage = dosageInput?.getText().toString()
            }
            if (strengthInput?.text != null) {
                medication?.strength = strengthInput?.getText().toString()
            }
            if (frequencyInput?.text != null) {
                medication?.frequency = frequencyInput?.getText().toString()
            }
            if (rxNumberInput?.text != null) {
                medication?.rx_number = rxNumberInput?.getText().toString()
            }
            if (notesInput?.text != null) {
                medication?.notes = notesInput?.getText().toString()
            }

            // A non-null medId means the medication came from the profile, or was already added in
            // this session, so it is updated in place.
            if (medId != null) {
                Log.i("CCFragMedEdit", "executeSave():: medId != null. Updating medication")
                medication?.let { healthProfile?.updateMedication(it) }
                val toastText: String? = host.getString(StringIds.toast_med_updated)
                toast(toastText!!)
            } else {
                Log.i("CCFragMedEdit", "executeSave():: medId == null. Adding medication")
                // The new id is stored in medId too, which switches later saves to the update
                // branch.
                medication?.id = IdGenerator.generateSalt()
                medId = medication?.id
                medication?.let { healthProfile?.addMedication(it) }
                val toastText: String? = host.getString(StringIds.toast_med_added)
                Toast.makeText(host, toastText, Toast.LENGTH_SHORT).show()
            }
            // The profile is written back into the list and the whole list is saved, so nothing is
            // stored if either is null.
            if (healthProfile != null && healthProfiles != null) {
                healthProfiles!!.updateHealthProfile(healthProfile!!)
            }
            if (healthProfiles != null) {
                healthProfiles!!.save(host)
            }
            firebaseEvent("update_meds", "type" to host.getString(StringIds.analytics_type_update), "field" to host.getString(StringIds.analytics_field_medication))

            // Clears the flag so save dims again; the screen stays open after saving.
            setHasNewChanges(false)
        }
    }

    /**
     * Hides the keyboard for each bound input except the name field.
     */
    private fun hideKeyboardForInputs() {
        if (dosageInput != null) {
            hideKeyboard(dosageInput!!)
        }
        if (strengthInput != null) {
            hideKeyboard(strengthInput!!)
        }
        if (frequencyInput != null) {
            hideKeyboard(frequencyInput!!)
        }
        if (notesInput != null) {
            hideKeyboard(notesInput!!)
        }
        if (rxNumberInput != null) {
            hideKeyboard(rxNumberInput!!)
        }
    }

    /**
     * Uses acHost rather than ccHost; does nothing when it is null.
     */
    private fun hideKeyboard(view: View) {
        val host = acHost
        host?.hideKeyboard(host, view)
    }

    /**
     * Null until onResume finds a profile for healthProfileId.
     */
    fun getHealthProfile(): SCEHealthProfile? {
        return healthProfile
    }

    /**
     * Null until the first onResume with a host present.
     */
    fun getHealthProfiles(): SCEHealthProfileList? {
        return healthProfiles
    }

    /**
     * Null before onResume when not set by setMedication, after a delete, or when the med id was
     * not found.
     */
    fun getMedication(): SCEMedication? {
        return medication
    }
}
