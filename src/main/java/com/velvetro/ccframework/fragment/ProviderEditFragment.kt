/*
 * Edits the name and phone of one provider, either primary care or another type, inside a stored
 * health profile. The caller must set the profile id and provider type before the fragment starts,
 * because onStart, onResume and the save handler all read them. onCreateView binds the views and
 * handlers. onResume then reloads the profile list, fills in the header and prefills the fields
 * from any existing provider of that type. Save builds a new SCEProvider from the fields, adds it
 * to the profile, writes the list back through the host and navigates back.
 */
package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import com.pelrolin.myach.R.array as TextFormatRes
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.renbetor.data.encounter.SCEProvider

class ProviderEditFragment : BaseCcFragment() {

    /**
     * Null is handled like any non-primary type for the header, the screen name and the analytics
     * field name.
     */
    private var providerType: SCEProvider.ProviderType? = null
    private var headerText: TextView? = null
    private var chevronIcon: TextView? = null
    private var closeIcon: TextView? = null
    private var nameRow: RelativeLayout? = null
    private var phoneRow: RelativeLayout? = null
    private var saveButton: LinearLayout? = null
    private var cancelButton: LinearLayout? = null
    private var nameEdit: EditText? = null
    private var phoneEdit: EditText? = null
    private var focusTarget: LinearLayout? = null
    /**
     * Set in onResume. The save handler changes and saves this same list instance.
     */
    private var healthProfileList: SCEHealthProfileList? = null
    private var healthProfile: SCEHealthProfile? = null
    private var provider: SCEProvider? = null
    private var healthProfileId: String? = null

    // Shows the text cursor only while the field has focus.
    private inner class CursorFocusListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (v is EditText) {
                val edittext = v
                edittext.isCursorVisible = hasFocus
            }
        }

    }

    override
    fun onResume() {
        super.onResume()

        val ccHost: CCHostActivity? = ccHost
        if (ccHost != null) {
            // Reloaded on every resume, so the prefilled text replaces anything typed before the
            // fragment was paused.
            healthProfileList = SCEHealthProfileList()
            healthProfileList!!.load(ccHost)
            val profile: SCEHealthProfile? = healthProfileList?.getHealthProfile(healthProfileId)

            if (profile != null) {
                // Every type other than PRIMARYCARE, null included, gets the other-provider
                // header.
                if (providerType == SCEProvider.ProviderType.PRIMARYCARE) {
                    headerText?.text = ccHost.formatProfileString(
                        TextFormatRes.primary_care_header,
                        profile
                    )
                } else {
                    headerText?.text = ccHost.formatProfileString(
                        TextFormatRes.other_provider_header,
                        profile
                    )
                }
                val type = providerType
                // The fields are prefilled only when the profile already has a provider of this
                // type; otherwise they keep their current text.
                if (type != null && profile.getProvider(type) != null) {
                    nameEdit?.setText(profile.getProvider(type)?.name)
                    phoneEdit?.setText(profile.getProvider(type)?.phone)
                }
            }
            // Stored even when null. In that case save skips addProvider and updateHealthProfile,
            // but it still saves the list and navigates back.
            healthProfile = profile
        }
    }

    override fun onStart() {
        super.onStart()
        val viewName: String?
        viewName = if (providerType == SCEProvider.ProviderType.PRIMARYCARE) {
            ccHost?.getString(StringIds.screen_primary_care)
        } else {
            ccHost?.getString(StringIds.screen_other_provider)
        }
        firebaseScreenView(viewName)
    }

    /**
     * Returns true as soon as any character other than a plain space appears, so "  Ann" is true
     * and "   " is false. Null or empty text is false.
     */
    private fun isNotBlank(edittext: EditText): Boolean {
        if (edittext.text == null) {
            return false
        }

        if (edittext.text.toString() == "") {
            return false
        }

        val str = edittext.text.toString()
        for (i in str.indices) {
            if (str[i] != ' ') {
                return true
            }
        }
        return false
    }

    fun setHealthProfileId(id: String) {
        healthProfileId = id
    }

    fun setProviderType(providerType: SCEProvider.ProviderType) {
        this.providerType = providerType
    }



    override
    fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstance: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstance)

        val view: View = inflater.inflate(LayoutIds.fragment_provider_edit, container, false)

        val ccHost: CCHostActivity? = ccHost
        if (ccHost != null) {
            val title: String = ccHost.getString(StringIds.title_create_contact)
            this.title = title

            focusTarget = view.findViewById(ResIds.focus_target)
            headerText = view.findViewById(ResIds.header_text)
            chevronIcon = view.findViewById(ResIds.chevron_icon)
            closeIcon = view.findViewById(ResIds.close_icon)
            nameRow = view.findViewById(ResIds.name_row)
            phoneRow = view.findViewById(ResIds.phone_row)
            saveButton = view.findViewById(ResIds.save_button)
            cancelButton = view.findViewById(ResIds.cancel_button)
            nameEdit = view.findViewById(ResIds.name_edit)
            phoneEdit = view.findViewById(ResIds.phone_edit)

            chevronIcon?.setTypeface(ccHost.iconTypefaces?.getTypeface("fontawesome"))
            chevronIcon?.setText(ccHost.getIconGlyph(2000, "fa-chevron-circle-right"))
            closeIcon?.setTypeface(ccHost.iconTypefaces?.getTypeface("fontawesome"))
            closeIcon?.setText(ccHost.getIconGlyph(2000, "fa-times"))

            val phone = phoneEdit
            if (phone != null) {
                // The formatting watcher inserts separators as digits are typed, so the saved
                // phone string includes them.
                phone.addTextChangedListener(PhoneNumberFormattingTextWatcher())
                phone.onFocusChangeListener = CursorFocusListener()
                // On any editor action, focus moves to focusTarget and the keyboard hides.
                // Returning false lets the default action handling continue.
                phone.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
                    focusTarget?.requestFocus()
                    ccHost.hideKeyboard(ccHost, phone)
                    false
                }
            }

            saveButton?.setOnClickListener { v: View? ->
                if (nameEdit != null && isNotBlank(nameEdit!!)
                    && phoneEdit != null && isNotBlank(phoneEdit!!)
                ) {
                    val fieldName: String = if (providerType == SCEProvider.ProviderType.PRIMARYCARE) {
                        ccHost.getString(StringIds.field_primary_care)
                    } else {
                        ccHost.getString(StringIds.field_other_provider)
                    }
                    firebaseEvent("update_profile", "field" to fieldName)
                    // A new provider object is built on each save, and the text is stored as
                    // typed, without trimming.
                    provider = SCEProvider()
                    provider!!.type = providerType
                    provider?.name = nameEdit?.text.toString()
                    provider?.phone = phoneEdit?.text.toString()
                    provider?.let { healthProfile?.addProvider(it) }
                    healthProfile?.let { healthProfileList?.updateHealthProfile(it) }
                    healthProfileList?.save(ccHost)
                    ccHost.onBackPressed()
                } else {
                    val err = ccHost.getString(StringIds.enter_valid_name_number)
                    toast(err)
                }
            }

            // Leaves without writing anything.
            cancelButton?.setOnClickListener { v: View? -> ccHost.onBackPressed() }
        }

        return view
    }



}
