/*
 * Runs a form for creating or editing one stored health profile with a name, a birthdate, a gender
 * choice and a "self" switch, and adds links to the profile's details and medications.
 * onCreateView caches the views and installs the base handlers. onResume reloads the stored
 * profile list and decides between new mode and existing mode. In existing mode it binds the
 * stored profile and calls setupListeners. From then on, each edit is written straight into
 * `profile` and raises the unsaved-changes flag. That flag greys out the save button and decides
 * whether leaving the screen first asks the user to discard changes.
 */
package com.velvetro.ccframework.fragment

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.fragment.BaseFragment
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile.Gender
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfileList
import host.R
import com.pelrolin.myach.R.array as TextFormatRes
import app.nav.NavAnimations
import app.nav.OnActionListener
import app.util2.IdGenerator
import java.text.DateFormatSymbols
import java.util.ArrayList
import java.util.Calendar

/**
 * Open so subclasses can reuse the form; most view fields are protected for the same reason.
 */
open class ProfileFragment : BaseCcFragment() {

	companion object

	private var nameContainer: LinearLayout? = null
	protected var nameField: EditText? = null
	protected var nameLabel: TextView? = null
	protected var nameLayout: RelativeLayout? = null
	protected var birthdateValue: TextView? = null
	protected var birthdateLabel: TextView? = null
	protected var birthdateIcon: TextView? = null
	protected var birthdateLayout: RelativeLayout? = null
	protected var maleGenderView: TextView? = null
	protected var femaleGenderView: TextView? = null
	protected var anyGenderView: TextView? = null
	protected var selfSwitch: Switch? = null

	protected var nameErrorView: TextView? = null
	protected var birthdateErrorView: TextView? = null
	protected var genderErrorView: TextView? = null

	protected var saveButton: LinearLayout? = null
	protected var infoChevron: TextView? = null
	protected var privacyLayout: LinearLayout? = null
	protected var infoIcon: TextView? = null
	protected var closeLayout: LinearLayout? = null
	protected var closeIcon: TextView? = null
	protected var deleteLayout: LinearLayout? = null
	protected var deleteIcon: TextView? = null

	protected var contentLayout: LinearLayout? = null
	protected var detailsLayout: RelativeLayout? = null
	protected var detailsArrow: TextView? = null
	protected var medicationsLayout: RelativeLayout? = null
	protected var medicationsArrow: TextView? = null
	protected var headerText: TextView? = null

	protected var privacyUrl: String? = null

	var maleClickHandler: ClickHandler? = null
	var femaleClickHandler: ClickHandler? = null
	var anyClickHandler: ClickHandler? = null

	// when a new profile is created, we save the id so we can reopen this profile
	private var healthProfileId: String? = null
	/**
	 * Last gender chosen through one of the select*Gender methods; it stays null until one of them
	 * runs.
	 */
	var gender: Gender? = null
		private set
	/**
	 * Replaced by a freshly loaded list on every onResume, so a reference kept from before a
	 * resume points to a stale list.
	 */
	var profileList: SCEHealthProfileList? = null
		private set
	/**
	 * The profile being edited. It is null while creating a new one, and it is only assigned near
	 * the end of onResume's stored-profile branch.
	 */
	var profile: SCEHealthProfile? = null
		private set
	/**
	 * Birthdate parts in Calendar form, so the month runs from 0 to 11, as DatePickerDialog also
	 * uses.
	 */
	protected var birthDay = 0
	protected var birthMonth = 0
	protected var birthYear = 0
	protected var monthName: String? = null
	/**
	 * Save requires this flag, so the hint showing today's date alone cannot satisfy the birthdate
	 * check.
	 */
	protected var birthdateChanged = false
	protected var genderChanged = false
		private set
    /**
     * Unsaved-edits flag; only setNewChanges writes it, so the save button state and this flag
     * change together.
     */
    private var newChanges = false

	/**  LIFECYCLE  */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		// The view returned by the superclass is ignored; this fragment inflates its own layout
		// below.
		super.onCreateView(inflater, container, savedInstanceState)
		val view = inflater.inflate(R.layout.fragment_profile, container, false)

		// cache views
		ccHost?.let { ccHost ->
			val title = ccHost.getString(R.string.title_new_profile)
			// If ccHost is null, no view is cached and no handler is installed, so the returned
			// layout stays inert.
			this.title = title
			val appConfig = ccHost.getAppConfig()
			privacyUrl = appConfig?.privacy_policy_url
			// name fields
			nameContainer = view.findViewById<LinearLayout>(R.id.name_container)
			nameField = view.findViewById<EditText>(R.id.name_edit_text)
			nameLabel = view.findViewById<TextView>(R.id.name_label)
			nameLayout = view.findViewById(R.id.name_layout)
			// birthdate fields
			birthdateLayout = view.findViewById(R.id.birthdate_layout)
			birthdateValue = view.findViewById<TextView>(R.id.birthdate_value)
			birthdateLabel = view.findViewById<TextView>(R.id.birthdate_label)
			birthdateIcon = view.findViewById<TextView>(R.id.birthdate_icon)
			// gender fields
			maleGenderView = view.findViewById<TextView>(R.id.gender_male)
			femaleGenderView = view.findViewById<TextView>(R.id.gender_female)
			anyGenderView = view.findViewById<TextView>(R.id.gender_any)
			// self switch
			selfSwitch = view.findViewById<Switch>(R.id.self_switch)
			// error fields
			nameErrorView = view.findViewById<TextView>(R.id.name_error)
			birthdateErrorView = view.findViewById<TextView>(R.id.birthdate_error)
			genderErrorView = view.findViewById<TextView>(R.id.gender_error)
			// buttons
			saveButton = view.findViewById(R.id.save_button)
			infoChevron = view.findViewById<TextView>(R.id.save_icon)
			privacyLayout = view.findViewById(R.id.privacy_layout)
			infoIcon = view.findViewById<TextView>(R.id.privacy_icon)
			closeLayout = view.findViewById(R.id.close_layout)
			closeIcon = view.findViewById<TextView>(R.id.close_icon)
			deleteLayout = view.findViewById(R.id.delete_layout)
			deleteIcon = view.findViewById<TextView>(R.id.delete_icon)
			// medication views
			contentLayout = view.findViewById(R.id.content_layout)
			detailsLayout = view.findViewById(R.id.details_layout)
			detailsArrow = view.findViewById<TextView>(R.id.details_arrow)
			medicationsLayout = view.findViewById(R.id.medications_layout)
			medicationsArrow = view.findViewById<TextView>(R.id.medications_arrow)
			headerText = view.findViewById<TextView>(R.id.header_text)

			// focus on the editText when user touches the whole layout
			nameLayout?.setOnClickListener { focusNameField() }
			// set the cursor to invisible when editText is not in focus
			nameField?.onFocusChangeListener = CursorFocusListener()
			// hide keyboard when user touches the "next" button on the soft keyboard
			nameField?.setOnEditorActionListener { _, _, _ ->
				nameContainer?.requestFocus()
				// Moving focus to the container takes it off the field, so CursorFocusListener
				// hides the cursor; returning false leaves the action unconsumed.
				acHost?.let { it.hideKeyboard(it, nameField) }
				false
			}
			birthdateIcon?.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
			birthdateIcon?.text = ccHost.getIconGlyph(2000, "fa-calendar")
			// initialize the actual birthdate fields with a default/current date
			val calendar = Calendar.getInstance()
			birthYear = calendar[Calendar.YEAR]
			birthMonth = calendar[Calendar.MONTH]
			monthName = formatMonth(birthMonth)
			birthDay = calendar[Calendar.DAY_OF_MONTH]
			// Shown as a hint only, e.g. "Mar 5, 2024" in an English locale, so an empty birthdate
			// is visually distinct from a chosen one.
			birthdateValue?.hint = "$monthName $birthDay, $birthYear"
			birthdateLayout?.setOnClickListener {
				// Opens at the stored date parts; setupListeners later replaces this listener with
				// one that also writes into `profile`.
				val dialog = DatePickerDialog(
					ccHost,
					{ _, year, month, day ->
						birthdateValue?.text = formatMonth(month) + " " + day + ", " + year
						birthMonth = month
						birthDay = day
						birthYear = year
						birthdateChanged = true
					},
					birthYear,
					birthMonth,
					birthDay
				)
				// Any date after the current moment cannot be picked.
				dialog.datePicker.maxDate = System.currentTimeMillis() // disable future dates
				dialog.show()
			}
			// prepare the gender selection control for use (to be configured or enabled later)
			maleClickHandler = ClickHandler()
			// The handler was assigned on the line above, so the assertion holds; this first
			// listener updates `gender` before any listener added later runs.
			maleClickHandler!!.addListener { selectMaleGender() }
			maleGenderView?.setOnClickListener(maleClickHandler)
			femaleClickHandler = ClickHandler()
			femaleClickHandler!!.addListener { selectFemaleGender() }
			femaleGenderView?.setOnClickListener(femaleClickHandler)
			anyClickHandler = ClickHandler()
			anyClickHandler!!.addListener { selectAnyGender() }
			anyGenderView?.setOnClickListener(anyClickHandler)
			// set up the click listener for the save button
			infoChevron?.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
			infoChevron?.text = ccHost.getIconGlyph(2000, "fa-chevron-circle-right")
			saveButton?.setOnClickListener {
				// All three checks must pass. A bound complete profile sets both flags in
				// bindProfile, while a new profile needs an explicit date pick and gender tap.
				if (isNameValid && birthdateChanged && genderChanged) {
					// A null `profile` means no stored profile was bound, so this tap creates a
					// new one instead of updating.
					val profile = profile
					if (profile != null) {
						firebaseEvent("update_profile", "field" to ccHost.getString(R.string.analytics_field_profile))
						// isNameValid already returned true, so nameField is non-null here and the
						// text is the typed name.
						profile.name = nameField?.text.toString()
						profile.formatAndSetBirthdate(birthYear, birthMonth, birthDay)
						profile.isSelf = selfSwitch?.isChecked ?: false
						profile.gender = gender
						profile.isComplete = true
						// Recording the id makes the onResume call below take the stored-profile
						// branch.
						healthProfileId = profile.id
						profileList?.updateHealthProfile(profile)
						setNewChanges(false)
						Toast.makeText(ccHost, ccHost.getString(R.string.profile_updated), Toast.LENGTH_SHORT).show()
					} else {
						firebaseEvent("create_profile", "from_module" to ccHost.getString(R.string.analytics_module_profile))
						val newProfile = SCEHealthProfile()
						// A fresh id is needed because onResume and the detail screens look the
						// profile up by it.
						newProfile.id = IdGenerator.generateSalt()
						healthProfileId = newProfile.id
						// The name is read from the field here, as in the update branch above.
						newProfile.name = nameField?.text.toString()
						newProfile.formatAndSetBirthdate(birthYear, birthMonth, birthDay)
						newProfile.isSelf = selfSwitch?.isChecked ?: false
						newProfile.gender = gender
						newProfile.isComplete = true
						profileList?.addHealthProfile(newProfile)
						setNewChanges(false)
					}
					// Persisted once after either branch; the in-memory list changes are lost if
					// this is skipped.
					profileList?.save(ccHost)
					// Called directly to rebind the form. After a create, `profile` is still null,
					// so onResume loads the new complete profile and switches to existing mode.
					onResume()
				} else {
					// Each failed check shows its own message and each passing one hides its
					// message, so several errors can appear at once.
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

			// setup info icon
			infoIcon?.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
			infoIcon?.text = ccHost.getIconGlyph(2000, "fa-info-circle")
			privacyLayout?.setOnClickListener {
				// Opens the policy address read from the app config in onCreateView; that value
				// may be null when the config lacks it.
				val action = ACOpenURLAction(ccHost)
				action.url = privacyUrl
				action.execute()
			}
			// setup close icon
			closeIcon?.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
			closeIcon?.text = ccHost.getIconGlyph(2000, "fa-times")
			closeLayout?.setOnClickListener { ccHost.onBackPressed() }
			// configure delete profile button
			deleteIcon?.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
			deleteIcon?.text = ccHost.getIconGlyph(2000, "fa-user-times")
			deleteLayout?.setOnClickListener {
				// Removal happens only after the user confirms; cancel just dismisses the dialog.
				val dialog = MaterialDialog(ccHost)
				dialog.title(R.string.remove_profile_title)
				dialog.message(R.string.remove_profile_message)
				dialog.positiveButton(R.string.remove) {
					firebaseEvent("remove_profile")
					val profile = profile
					if (profile != null) {
						if (profileList != null) {
							profileList?.removeHealthProfile(profile)
							profileList?.save(ccHost)
							// Leaves the screen only when a profile and a list existed to remove
							// it from; otherwise the confirm tap does nothing.
							ccHost.onBackPressed()
						}
					}
				}
				dialog.negativeButton(R.string.cancel) { }
				dialog.show()
			}
			// setup details and medications
			detailsArrow?.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
			detailsArrow?.text = ccHost.getIconGlyph(2000, "fa-angle-right")
			detailsLayout?.setOnClickListener {
				// With unsaved edits the user must confirm discarding them before the push; the
				// edits are not saved either way.
				if (!areNewChanges()) {
					val fragment = DoctorsFragment()
					// Uses the bound profile's id, or "0" while no profile is bound.
					fragment.setHealthProfileId(profile?.id ?: "0")
					ccHost.navigateTo(fragment, NavAnimations(BaseFragment.NavMode.PUSH))
				} else {
					confirmDiscardThen(object : OnActionListener {
						override fun onAction() {
							val fragment = DoctorsFragment()
							fragment.setHealthProfileId(profile?.id ?: "0")
							ccHost.navigateTo(fragment, NavAnimations(BaseFragment.NavMode.PUSH))
						}
					})
				}
			}
			medicationsArrow?.typeface = ccHost.iconTypefaces?.getTypeface("fontawesome")
			medicationsArrow?.text = ccHost.getIconGlyph(2000, "fa-angle-right")
			medicationsLayout?.setOnClickListener {
				// Logged before the unsaved-changes check, so it is recorded even if the user then
				// cancels the discard dialog.
				firebaseEvent("view_medication_list", "from_module" to ccHost.getString(R.string.analytics_module_profile))
				if (!areNewChanges()) {
					val fragment = MedsAllergiesFragment()
					// Unlike the details link, this reads healthProfileId, which is set right
					// after a save even before `profile` is rebound.
					fragment.setHealthProfileId(healthProfileId ?: "0")
					ccHost.navigateTo(fragment, NavAnimations(BaseFragment.NavMode.PUSH))
				} else {
					confirmDiscardThen(object : OnActionListener {
						override fun onAction() {
							val fragment = MedsAllergiesFragment()
							fragment.setHealthProfileId(healthProfileId ?: "0")
							ccHost.navigateTo(fragment, NavAnimations(BaseFragment.NavMode.PUSH))
						}
					})
				}
			}
			// Only hides the keyboard here; setupListeners replaces this listener with one that
			// also records the choice.
			selfSwitch?.setOnCheckedChangeListener { _, _ ->
				acHost?.let { it.hideKeyboard(it, nameField) }
			}
		}
		return view
	}

	/**  USER INTERFACE  */
	protected fun focusNameField() {
		// Shows the keyboard directly because focus alone may not open it.
		nameField?.requestFocus()
		showNameKeyboard()
	}

	private fun disableSaveButton() {
		val background = saveButton?.background
		background?.alpha = 128 // save button is grayed out while there are no new changes
		// While not clickable, taps on save do nothing, so an unchanged existing profile cannot be
		// re-saved.
		saveButton?.isClickable = false
	}

	private fun enableSaveButton() {
		val background = saveButton?.background
		background?.alpha = 255 // set save button to active color
		saveButton?.isClickable = true
	}

	/**
	 * Returns the default locale's short month name for a 0-based month, e.g. 2 gives "Mar" in
	 * English; values outside the array's range throw.
	 */
	fun formatMonth(month: Int): String {
		val dateFormat = DateFormatSymbols()
		return dateFormat.shortMonths[month]
	}

	/**
	 * Copies a stored profile into the form. Only the name is filled for an incomplete profile, so
	 * its other fields keep their defaults.
	 */
	protected fun bindProfile(profile: SCEHealthProfile) {
		// get profile data and set it to the fields
		nameField?.setText(profile.name)
		if (profile.isComplete) {
			selfSwitch?.isChecked = profile.isSelf
			val currentGender = profile.gender
			// A profile with no gender is shown as ANY; selecting it also sets genderChanged, so
			// save will pass that check.
			selectGender(currentGender ?: Gender.ANY)
			birthdateValue?.text = formatMonth(profile.month) + " " + profile.day + ", " + profile.year
			birthYear = profile.year
			birthDay = profile.day
			birthMonth = profile.month
			// The bound date counts as chosen, so save does not demand a new pick.
			birthdateChanged = true
		}
	}

	/**
	 * Turns on live editing: from here on, each field change is written into `profile` at once and
	 * marks unsaved changes.
	 */
	protected fun setupListeners() {
		nameField?.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
				// store the name only while it is valid
				if (isNameValid) {
					profile?.name = s.toString()
					setNewChanges(true)
				}
			}

			override fun afterTextChanged(s: Editable) {}
		})
		ccHost?.let { ccHost ->
			birthdateLayout?.setOnClickListener {
				// Replaces the picker listener installed in onCreateView; it also stores the date
				// in `profile` and marks changes.
				val dialog = DatePickerDialog(
					ccHost,
					{ _, year, month, day ->
						birthdateValue?.text = formatMonth(month) + " " + day + ", " + year
						birthMonth = month
						birthDay = day
						birthYear = year
						birthdateChanged = true
						// `profile` is null for a new profile; then only the local date parts
						// change.
						profile?.formatAndSetBirthdate(year, month, day)
						setNewChanges(true)
					},
					birthYear,
					birthMonth,
					birthDay
				)
				dialog.datePicker.maxDate = System.currentTimeMillis() // disable future dates
				dialog.show()
			}
		}
		// ClickHandler runs listeners in the order they were added, so selectMaleGender has
		// already set `gender` when this copies it.
		maleClickHandler?.addListener {
			profile?.gender = gender
			setNewChanges(true)
		}
		femaleClickHandler?.addListener {
			profile?.gender = gender
			setNewChanges(true)
		}
		anyClickHandler?.addListener {
			profile?.gender = gender
			setNewChanges(true)
		}
		// Replaces the keyboard-only listener from onCreateView, so toggling now also updates
		// `profile`.
		selfSwitch?.setOnCheckedChangeListener { _, isChecked ->
			acHost?.let { it.hideKeyboard(it, nameField) }
			profile?.isSelf = isChecked
			setNewChanges(true)
		}
	}

    /**
     * The single place that updates newChanges, so the save button state always matches the flag.
     */
    fun setNewChanges(c: Boolean) {
        Log.i("CCFragProfile", "setNewChanges: $c")
        if (c) enableSaveButton()
        else disableSaveButton()
        newChanges = c
    }

	/**
	 * Read by the navigation links and by the back action installed in onResume to decide whether
	 * to ask before leaving.
	 */
	fun areNewChanges(): Boolean {
		Log.i("CCFragProfile", "areNewChanges(): $newChanges")
		return newChanges
	}

	/**
	 * Hides the delete button, the details and medications section and the header, since none
	 * applies before a save; the title stays as set in onCreateView.
	 */
	fun showNewProfile() {
		deleteLayout?.visibility = View.GONE
		contentLayout?.visibility = View.GONE
		headerText?.visibility = View.GONE
		closeLayout?.visibility = View.VISIBLE
	}

	/**
	 * Used only for stored complete profiles: it clears old error messages, retitles the screen
	 * and starts with no pending changes.
	 */
	fun showExistingProfile() {
		deleteLayout?.visibility = View.VISIBLE
		contentLayout?.visibility = View.VISIBLE
		headerText?.visibility = View.VISIBLE
		closeLayout?.visibility = View.GONE
		hideErrors()
		ccHost?.let {
			// Sets the host's title, which overrides the fragment title set in onCreateView.
			it.title = ccHost?.getString(R.string.title_edit_profile)
		}
		setNewChanges(false)
	}

	/**
	 * The three select methods follow the same pattern: hide the keyboard, mark one view selected
	 * and colour it, grey out the other two, then record the choice.
	 */
	protected fun selectAnyGender() {
		acHost?.let { it.hideKeyboard(it, nameField) }
		anyGenderView?.isSelected = true
		maleGenderView?.isSelected = false
		femaleGenderView?.isSelected = false
		ccHost?.let {
			anyGenderView?.setTextColor(ContextCompat.getColor(it, R.color.selected_text))
			maleGenderView?.setTextColor(ContextCompat.getColor(it, R.color.unselected_text))
			femaleGenderView?.setTextColor(ContextCompat.getColor(it, R.color.unselected_text))
		}
		// Needed for save, which checks genderChanged rather than whether `gender` is non-null.
		genderChanged = true
		gender = Gender.ANY
	}

	protected fun selectFemaleGender() {
		acHost?.let { it.hideKeyboard(it, nameField) }
		femaleGenderView?.isSelected = true
		maleGenderView?.isSelected = false
		anyGenderView?.isSelected = false
		ccHost?.let {
			femaleGenderView?.setTextColor(ContextCompat.getColor(it, R.color.selected_text))
			maleGenderView?.setTextColor(ContextCompat.getColor(it, R.color.unselected_text))
			anyGenderView?.setTextColor(ContextCompat.getColor(it, R.color.unselected_text))
		}
		genderChanged = true
		gender = Gender.FEMALE
	}

	protected fun selectMaleGender() {
		acHost?.let { it.hideKeyboard(it, nameField) }
		maleGenderView?.isSelected = true
		femaleGenderView?.isSelected = false
		anyGenderView?.isSelected = false
		ccHost?.let {
			maleGenderView?.setTextColor(ContextCompat.getColor(it, R.color.selected_text))
			femaleGenderView?.setTextColor(ContextCompat.getColor(it, R.color.unselected_text))
			anyGenderView?.setTextColor(ContextCompat.getColor(it, R.color.unselected_text))
		}
		genderChanged = true
		gender = Gender.MALE
	}

	/**
	 * Routes a stored value to the matching select method; any other value changes nothing.
	 */
	protected fun selectGender(gender: Gender) {
		when (gender) {
			Gender.MALE -> selectMaleGender()
			Gender.FEMALE -> selectFemaleGender()
			Gender.ANY -> selectAnyGender()
			else -> {}
		}
	}

	/**
	 * False for null or empty text and for text made only of ' ' characters; e.g. "  " is false
	 * and " a" is true, while a tab counts as a visible character.
	 */
	protected val isNameValid: Boolean
		get() {
			// check if name field is null or empty first, to avoid runtime error
			if (nameField?.text.isNullOrEmpty()) {
				return false
			}
			// check if name field contains blank spaces
			val name = nameField?.text.toString()
			val length = name.length
			for (i in 0 until length) {
				if (name[i] != ' ') {
					return true
				}
			}
			// return false if name is entirely blank space
			return false
		}

	/**  DIALOGS AND PICKERS  */
	protected fun showNameKeyboard() {
		// Does nothing when no host is attached, since then the lookup yields no
		// InputMethodManager.
		val inputMethodManager = ccHost?.getSystemService(Context.INPUT_METHOD_SERVICE)
		if (inputMethodManager is InputMethodManager) {
			inputMethodManager.showSoftInput(nameField, 0)
		}
	}

	/**
	 * Asks before dropping unsaved edits: only the discard button runs the listener, and cancel
	 * leaves everything as it was.
	 */
	private fun confirmDiscardThen(listener: OnActionListener) {
		acHost?.let { it.hideKeyboard(it, nameField) }
		ccHost?.let {
			val b = MaterialDialog(it)
			b.title(R.string.discard_changes_title)
			b.positiveButton(R.string.discard) { listener.onAction() }
			b.negativeButton(R.string.cancel) { }
			b.show()
		}
	}

	/**  DETAILS NAVIGATION  */
	fun getHealthProfileId(): String? {
		return healthProfileId
	}

	fun setHealthProfileId(healthProfileId: String) {
		// Setting this before the fragment resumes makes onResume open that stored profile instead
		// of a blank form.
		this.healthProfileId = healthProfileId
	}

	/**  UI FEEDBACK  */
	protected fun hideErrors() {
		// Called from showExistingProfile so messages left from a failed save attempt disappear
		// after binding.
		birthdateErrorView?.visibility = View.GONE
		nameErrorView?.visibility = View.GONE
		genderErrorView?.visibility = View.GONE
	}

	/**  NAVIGATION  */
	override fun onResume() {
		super.onResume()
		ccHost?.let { host ->
			// fetch profiles
			profileList = SCEHealthProfileList()
			// Reloaded on every resume so changes saved on other screens are picked up.
			profileList!!.load(host)
			// if this is a new profile, the healthProfileId is null
			if (healthProfileId == null) {
				// No id means nothing was stored or opened, so the blank create form is shown.
				Log.i("CCFragProfile", "healthProfileId == null, setting as new")
				showNewProfile()
				firebaseScreenView(host.getString(R.string.screen_new_profile))
			} else {
				firebaseScreenView(host.getString(R.string.screen_existing_profile))
				val profile = profile // profile kept from a previous resume, if any
				val tempProfile = profileList?.getHealthProfile(healthProfileId!!)
				// the kept profile matches the stored one: show it as existing
				if (tempProfile != null && profile != null && profile.isExactMatch(tempProfile)) {
					headerText?.text = host.formatProfileString(TextFormatRes.profileHeader, profile)
					showExistingProfile()
					bindProfile(profile)
					setupListeners()
					// Runs last because bindProfile's setText may trigger an already-installed
					// text watcher that raises the flag.
					setNewChanges(false)
				} else {
					// Same lookup as above, repeated because the kept profile was missing or
					// differed.
					val aProfile = profileList?.getHealthProfile(healthProfileId!!)
					if (aProfile?.isComplete == true) {
						// if it's complete, prepare to edit changes to the existing profile
						Log.i("CCFragProfile", "healthProfileId != null and isComplete == true, setting as existing")
						headerText?.text = host.formatProfileString(TextFormatRes.profileHeader, aProfile)
						showExistingProfile()
						bindProfile(aProfile)
						setupListeners()
						setNewChanges(false)
					} else {
						// it's not complete, prepare to make a new profile to replace the in-progress one
						Log.i("CCFragProfile", "healthProfileId != null and isComplete == false, setting as new")
						// Incomplete or missing profiles reuse new mode, so the next save goes
						// through the create branch while `profile` stays null.
						showNewProfile()
						if (aProfile != null) {
							bindProfile(aProfile)
						}
					}
					// Null when the id is not found in the list, which leaves the save button in
					// create mode.
					this.profile = aProfile
				}
			}
			// ask before leaving with unsaved changes
			host.setNavAction(object: OnActionListener {
				// Back navigation checks the unsaved-changes flag at tap time, not at resume time.
				override fun onAction() {
					if (areNewChanges()) {
						confirmDiscardThen(object: OnActionListener {
							override fun onAction() {
								host.onBackPressed()
							}
						})
					} else
						host.onBackPressed()
				}
			})
		}
	}

	/**
	 * Replaces the guarded back action with a plain one, so other screens are not blocked by this
	 * form's unsaved-changes flag.
	 */
	override fun onPause() {
		super.onPause()
		ccHost?.setNavAction(object: OnActionListener {
			override fun onAction() {
				ccHost?.onBackPressed()
			}
		})
	}

	protected inner class CursorFocusListener : View.OnFocusChangeListener {
		override fun onFocusChange(view: View, hasFocus: Boolean) {
			if (view is EditText) {
				// The cursor is shown only while the field has focus; views other than EditText
				// are ignored.
				view.isCursorVisible = hasFocus
			}
		}
	}

	/**
	 * Allows us to compose multiple listeners onto a single view, when there's otherwise only a single slot for a listener.
	 */
	inner class ClickHandler : View.OnClickListener {
		/**
		 * Listeners run in insertion order and are never removed, so each addListener call adds
		 * one more action to every later click.
		 */
		private val listeners: ArrayList<View.OnClickListener> = ArrayList()
		fun addListener(listener: View.OnClickListener) {
			listeners.add(listener)
		}

		override fun onClick(view: View) {
			for (listener in listeners) listener.onClick(view)
		}
	}
}
