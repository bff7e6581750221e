/*
 * Edits an existing health profile or creates a new one. onCreateView binds the layout's views
 * into fields of the ProfileFragment base, sets icon glyphs and wires the date picker, gender
 * choices and navigation; onResume attaches the save handler. Picking a birthdate and a gender
 * sets flags that the save handler checks along with isNameValid. Only when all three pass is the
 * profile updated or created, the list saved, analytics sent, the caller reloaded and the screen
 * closed. The optional contentFragment, set beforehand, decides which module and screen names are
 * logged and is reloaded after a save.
 */
package com.velvetro.ccframework.fragment

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.fragment.BaseFragment
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile
import app.nav.NavAnimations
import renbetor.ProfileSelectFragment
import app.util2.IdGenerator
import java.util.Calendar

class HealthProfileEditFragment: ProfileFragment() {
    private var contentFragment: BaseFragment? = null
    private var profileContainer: LinearLayout? = null
    private var statusView: TextView? = null
    private var closeButton: TextView? = null

    /**
     * Call this before the fragment starts, so that onStart and the save handler see the calling
     * fragment.
     */
    fun setContentFragment(f: BaseFragment?) {
        contentFragment = f
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(LayoutIds.profileEdit, container, false)

        val host: CCHostActivity? = ccHost
        // With a null host none of the views are bound or wired, so the save handler in onResume
        // finds a null saveButton and does nothing.
        if (host != null) {

            // Kept for the privacy row's click handler, which opens it as a URL.
            privacyUrl = host.getAppConfig()?.privacy_policy_url

            profileContainer = v.findViewById(ResIds.profileContainer)
            nameField = v.findViewById(ResIds.nameField)
            nameLabel = v.findViewById(ResIds.nameLabel)
            nameLayout = v.findViewById(ResIds.nameLayout)

            birthdateLayout = v.findViewById(ResIds.birthdateLayout)
            birthdateValue = v.findViewById(ResIds.birthdateValue)
            birthdateLabel = v.findViewById(ResIds.birthdateLabel)
            birthdateIcon = v.findViewById(ResIds.birthdateIcon)

            maleGenderView = v.findViewById(ResIds.genderMale)
            femaleGenderView = v.findViewById(ResIds.genderFemale)
            anyGenderView = v.findViewById(ResIds.genderAny)
            selfSwitch = v.findViewById(ResIds.selfSwitch)

            nameErrorView = v.findViewById(ResIds.nameError)
            birthdateErrorView = v.findViewById(ResIds.birthdateError)
            genderErrorView = v.findViewById(ResIds.genderError)

            saveButton = v.findViewById(ResIds.saveButton)
            statusView = v.findViewById(ResIds.statusView)
            infoChevron = v.findViewById(ResIds.infoChevron)
            privacyLayout = v.findViewById(ResIds.privacyLayout)
            infoIcon = v.findViewById(ResIds.infoIcon)
            closeLayout = v.findViewById(ResIds.closeLayout)
            closeIcon = v.findViewById(ResIds.closeIcon)
            deleteLayout = v.findViewById(ResIds.deleteLayout)
            deleteIcon = v.findViewById(ResIds.deleteIcon)
            contentLayout = v.findViewById(ResIds.contentLayout)

            detailsLayout = v.findViewById(ResIds.detailsLayout)
            detailsArrow = v.findViewById(ResIds.detailsArrow)
            medicationsLayout = v.findViewById(ResIds.medicationsLayout)
            medicationsArrow = v.findViewById(ResIds.medicationsArrow)
            headerText = v.findViewById(ResIds.headerText)

            closeButton = v.findViewById(ResIds.closeButton)
            closeButton?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
            closeButton?.text = host.getIconGlyph(2000, "fa-times")
            closeButton?.setOnClickListener {
                host.onBackPressed()
            }
            nameLayout?.setOnClickListener {
                focusNameField()
            }

            nameField?.onFocusChangeListener = CursorFocusListener()
            // The editor action moves focus to the container and hides the keyboard; returning
            // false leaves the action unconsumed.
            nameField?.setOnEditorActionListener { _, _, _ ->
                profileContainer?.requestFocus()
                acHost?.let { it.hideKeyboard(it, nameField) }
                false
            }

            birthdateIcon?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
            birthdateIcon?.text = host.getIconGlyph(2000, "fa-calendar")
            // The birthdate starts at today; Calendar months are zero-based, so January reaches
            // formatMonth as 0. The hint shows today's date, while birthdateChanged stays false
            // until a date is picked.
            val currentDate = Calendar.getInstance()
            birthYear = currentDate.get(Calendar.YEAR)
            birthMonth = currentDate.get(Calendar.MONTH)
            monthName = formatMonth(birthMonth)
            birthDay = currentDate.get(Calendar.DAY_OF_MONTH)
            birthdateValue?.hint = "$monthName $birthDay, $birthYear"

            birthdateLayout?.setOnClickListener() {
                // The picker opens at the stored date and reports zero-based months like Calendar,
                // so they are stored unchanged; picking a date sets birthdateChanged for the save
                // check.
                val datePickerDialog = DatePickerDialog(host,
                    { _, year: Int, month: Int, day: Int ->
                        birthdateValue?.text = "${formatMonth(month)} $day, $year"
                        birthMonth = month
                        birthDay = day
                        birthYear = year
                        birthdateChanged = true
                    }, birthYear, birthMonth, birthDay)
                // maxDate set to now keeps birthdates from being in the future.
                datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
                datePickerDialog.show()
            }

            // Handlers follow the views they are attached to, not their field names:
            // anyClickHandler selects male on the male view, and maleClickHandler selects any on
            // the any view.
            anyClickHandler = ClickHandler()
            anyClickHandler?.addListener {
                selectMaleGender()
            }
            maleGenderView?.setOnClickListener(anyClickHandler)

            femaleClickHandler = ClickHandler()
            femaleClickHandler?.addListener {
                selectFemaleGender()
            }
            femaleGenderView?.setOnClickListener(femaleClickHandler)

            maleClickHandler = ClickHandler()
            maleClickHandler?.addListener {
                selectAnyGender()
            }
            anyGenderView?.setOnClickListener(maleClickHandler)

            statusView?.text = host.getString(StringIds.statusText)

            infoChevron?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
            infoChevron?.text = host.getIconGlyph(2000, "fa-chevron-circle-right")

            infoIcon?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
            infoIcon?.text = host.getIconGlyph(2000, "fa-info-circle")

            privacyLayout?.setOnClickListener() {
                val action = ACOpenURLAction(host)
                action.url = privacyUrl
                action.execute()
            }

            closeIcon?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
            closeIcon?.text = host.getIconGlyph(2000, "fa-times")
            closeLayout?.setOnClickListener() {
                host.onBackPressed()
            }

            deleteIcon?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
            deleteIcon?.text = host.getIconGlyph(2000, "fa-user-times")
            deleteLayout?.setOnClickListener() {
                // Delete works only for an existing profile: it removes it, saves the list and
                // goes back. For a new profile, tapping delete does nothing.
                val healthProfile = profile
                if (healthProfile != null) {
                    profileList?.removeHealthProfile(healthProfile)
                    profileList?.save(host)
                    host.onBackPressed()
                }
            }

            detailsArrow?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
            detailsArrow?.text = host.getIconGlyph(2000, "fa-angle-right")
            detailsLayout?.setOnClickListener() {
                // Without a profile id, "0" is passed, so a new, unsaved profile opens the details
                // screen under id "0".
                val detailsFragment = DoctorsFragment()
                detailsFragment.setHealthProfileId(profile?.id ?: "0")
                host.navigateTo(detailsFragment, NavAnimations(BaseFragment.NavMode.PUSH))
            }

            medicationsArrow?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
            medicationsArrow?.text = host.getIconGlyph(2000, "fa-angle-right")
            medicationsLayout?.setOnClickListener() {
                val medsFragment = MedsAllergiesFragment()
                // This row takes its id from getHealthProfileId(), not profile?.id as the details
                // row does; both fall back to "0".
                medsFragment.setHealthProfileId(getHealthProfileId() ?: "0")
                host.navigateTo(medsFragment, NavAnimations(BaseFragment.NavMode.PUSH))
            }

            // Toggling the switch only hides the keyboard; its checked state is read at save time.
            selfSwitch?.setOnCheckedChangeListener() { _, _ ->
                acHost?.let { it.hideKeyboard(it, nameField) }
            }
        }
        return v
    }

    override fun onResume() {
        super.onResume()
        // The save listener is set again on every resume, replacing the earlier one.
        saveButton?.setOnClickListener() {
            // All three checks must pass. A name alone is not enough: a date and a gender must
            // also have been chosen in this session, because birthdateChanged and genderChanged
            // start false.
            if (isNameValid && birthdateChanged && genderChanged) {
                // save edit or new
                val healthProfile = profile
                // For an existing profile, the birthdate, self flag, gender and completeness are
                // updated in place, and its id is recorded before the list entry is updated.
                if (healthProfile != null) {
                    healthProfile.formatAndSetBirthdate(birthYear, birthMonth, birthDay)
                    healthProfile.isSelf = selfSwitch?.isChecked ?: false
                    healthProfile.gender = gender
                    healthProfile.isComplete = true
                    setHealthProfileId(healthProfile.id ?: "0")
                    profileList?.updateHealthProfile(healthProfile)
                } else {
                    val newHealthProfile = SCEHealthProfile()
                    // A new profile gets its id from IdGenerator.generateSalt(), and the id is
                    // recorded before the profile is added to the list.
                    newHealthProfile.id = IdGenerator.generateSalt()
                    setHealthProfileId(newHealthProfile.id ?: "0")
                    newHealthProfile.name = nameField?.text.toString()
                    newHealthProfile.formatAndSetBirthdate(birthYear, birthMonth, birthDay)
                    newHealthProfile.isSelf = selfSwitch?.isChecked ?: false
                    newHealthProfile.gender = gender
                    newHealthProfile.isComplete = true
                    profileList?.addHealthProfile(newHealthProfile)
                }
                // The list is saved only while a host is attached; the in-memory list has already
                // changed either way.
                ccHost?.let { host ->
                    profileList?.save(host)
                }

                // The create_profile event is sent only when opened from ProfileSelectFragment or
                // MedicationsFragment, and its from_module value names that caller.
                when(contentFragment) {
                    is ProfileSelectFragment -> {
                        firebaseEvent("create_profile",
                            "from_module" to ccHost?.getString(StringIds.profileSelectModule).orEmpty()
                        )
                    }
                    is MedicationsFragment -> {
                        firebaseEvent("create_profile",
                            "from_module" to ccHost?.getString(StringIds.medsModule).orEmpty()
                        )
                    }
                }
                // The caller reloads before navigating back, so it shows the saved profile when it
                // becomes visible again.
                contentFragment?.reload()
                ccHost?.onBackPressed()
            } else {
                // On failure, each error view is shown or hidden on its own, so fixing one field
                // clears only its message on the next tap.
                if (!isNameValid) {
                    nameErrorView?.visibility = View.VISIBLE
                } else {
                    nameErrorView?.visibility = View.GONE
                }
                if (!birthdateChanged) {
                    birthdateErrorView?.visibility = View.VISIBLE
                } else {
                    birthdateErrorView?.visibility = View.GONE
                }
                if (!genderChanged) {
                    genderErrorView?.visibility = View.VISIBLE
                } else {
                    genderErrorView?.visibility = View.GONE
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The profile-edit screen view is always logged, and the caller's screen is logged after
        // it when the caller is one of the two known types.
        firebaseScreenView(ccHost?.getString(StringIds.screenProfileEdit))
        when (contentFragment) {
            is ProfileSelectFragment -> {
                firebaseScreenView(ccHost?.getString(StringIds.screenProfileSelect))
            }
            is MedicationsFragment -> {
                firebaseScreenView(ccHost?.getString(StringIds.screenMedications))
            }
        }
    }

    companion object
}
