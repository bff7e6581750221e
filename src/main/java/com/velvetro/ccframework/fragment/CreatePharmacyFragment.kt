/*
 * Collects a pharmacy name and phone number and hands them to the host to store. All view wiring
 * in onCreateView happens only when ccHost is available. The next button checks both fields with
 * hasText, builds an SCEPharmacy, calls host.savePharmacy and then navigates back. onResume runs
 * after creation and reloads the stored pharmacy through host.loadPharmacy, filling both fields
 * when one exists, so the form reopens with the last saved values. The close button leaves without
 * saving.
 */
package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.velvetro.ccframework.R
import com.velvetro.ccframework.renbetor.data.encounter.SCEPharmacy

class CreatePharmacyFragment : BaseCcFragment() {
    private var titleText: TextView? = null
    private var nextIcon: TextView? = null
    private var closeIcon: TextView? = null
    private var nameRow: RelativeLayout? = null
    private var phoneRow: RelativeLayout? = null
    private var nextButton: LinearLayout? = null
    private var closeButton: LinearLayout? = null
    private var nameEdit: EditText? = null
    private var phoneEdit: EditText? = null
    private var formContainer: LinearLayout? = null
    /**
     * Holds the pharmacy loaded in the last onResume or the one just built by the next button;
     * each onResume replaces it with host.loadPharmacy().
     */
    private var savedPharmacy: SCEPharmacy? = null

    // True when the field holds at least one character other than a space.
    private fun hasText(editText: EditText?): Boolean {
        // Starts true and only becomes false when the scan passes the last character without
        // finding anything but spaces. Only ' ' is skipped, so tabs or newlines count as text.
        // Example: "   " ends with i == 3 == length and returns false, while " a" stops at i == 1
        // and returns true.
        var hasNonSpace = true
        if (editText?.text == null) {
            return false
        }
        // An empty string skips the scan and falls through to false.
        if (editText.text.toString() != "") {
            val text = editText.text.toString()
            var i = 0
            val length = text.length
            while (true) {
                if (i >= length) {
                    hasNonSpace = false
                    break
                } else if (text[i] != ' ') {
                    break
                } else {
                    i++
                }
            }
            if (hasNonSpace) {
                return true
            }
        }
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = inflater.inflate(R.layout.fragment_create_pharmacy, container, false)
        // If ccHost is null, no views are looked up and no listeners are set, so every view field
        // stays null and the buttons do nothing.
        ccHost?.let { host ->
            title = host.getString(R.string.title_create_contact)
            formContainer = rootView.findViewById(R.id.container_allergies)
            titleText = rootView.findViewById(R.id.profile_summary)
            nextIcon = rootView.findViewById(R.id.next_icon)
            closeIcon = rootView.findViewById(R.id.close_icon)
            nameRow = rootView.findViewById(R.id.profile_name)
            phoneRow = rootView.findViewById(R.id.profile_phone)
            nextButton = rootView.findViewById(R.id.next_button)
            closeButton = rootView.findViewById(R.id.close_button)
            nameEdit = rootView.findViewById(R.id.name_edit)
            phoneEdit = rootView.findViewById(R.id.phone_edit)
            nextIcon?.apply {
                typeface = host.iconTypefaces?.getTypeface("fontawesome")
                text = host.getIconGlyph(2000, "fa-chevron-circle-right")
            }
            closeIcon?.apply {
                typeface = host.iconTypefaces?.getTypeface("fontawesome")
                text = host.getIconGlyph(2000, "fa-times")
            }
            phoneEdit?.apply {
                // Reformats the number as the user types, so the formatted text with its
                // separators is what the next button stores.
                addTextChangedListener(PhoneNumberFormattingTextWatcher())
                onFocusChangeListener = CursorVisibilityListener()
                // On any keyboard action, focus moves to the form container and the keyboard is
                // hidden. Returning false leaves the action unconsumed, so the default handling
                // still runs.
                setOnEditorActionListener { _, _, _ ->
                    formContainer?.requestFocus()
                    host.hideKeyboard(host, this)
                    false
                }
            }
            nextButton?.setOnClickListener {
                // Both fields must contain a character other than a space. Otherwise a toast is
                // shown and nothing is logged or saved.
                if (!hasText(nameEdit) || !hasText(phoneEdit)) {
                    toast(host.getString(R.string.please_enter_valid_name_number))
                    return@setOnClickListener
                }
                firebaseEvent("update_meds", "type" to host.getString(R.string.ACMSG_EVENT_MEDS_ALLERGIES), "field" to host.getString(R.string.ACMSG_EVENT_PHARMACY))

                val pharmacy = SCEPharmacy()
                // hasText has already confirmed that both fields and their text are non-null, so
                // these are the raw strings, with leading and trailing spaces kept.
                pharmacy.name = nameEdit?.text.toString()
                pharmacy.phone = phoneEdit?.text.toString()
                host.savePharmacy(pharmacy)
                host.onBackPressed()
                // This is set after onBackPressed, and onResume replaces it with the host's stored
                // value if the fragment is shown again.
                savedPharmacy = pharmacy
            }
            closeButton?.setOnClickListener { host.onBackPressed() }
        }
        return rootView
    }

    override fun onResume() {
        super.onResume()
        ccHost?.let {
            titleText?.text = it.getString(R.string.ACMSG_SYMPTOM_SELECTOR_FIND_PHARMACY_LABEL)
            // Whatever the host returns replaces savedPharmacy. When it is null, the fields keep
            // their current text and only the hints are set.
            savedPharmacy = it.loadPharmacy()
            nameEdit?.setHint(it.getString(R.string.ACMSG_VIEW_PHARMACY_NAME))
            phoneEdit?.setHint(it.getString(R.string.ACMSG_VIEW_PHARMACY_PHONE))
            savedPharmacy?.let {
                nameEdit?.setText(savedPharmacy?.name)
                phoneEdit?.setText(savedPharmacy?.phone)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        firebaseScreenView(ccHost?.getString(R.string.ACMSG_FIND_PHARMACY))
    }

    /**
     * Attached to the phone field. It shows the cursor only while the field has focus and ignores
     * views that are not EditText.
     */
    private inner class CursorVisibilityListener : View.OnFocusChangeListener {
        override fun onFocusChange(view: View, hasFocus: Boolean) {
            if (view is EditText) {
                view.isCursorVisible = hasFocus
            }
        }
    }
}
