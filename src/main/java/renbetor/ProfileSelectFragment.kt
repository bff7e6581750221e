/*
 * Runs the symptom checker's start screen: the user either taps a saved health profile in a grid
 * or enters an age, age unit, adult/child group and gender, and the result becomes a
 * SymptomEncounter handed to the host before SymptomBrowserFragment is pushed. onCreateView clears
 * the host's encounter, binds the views, loads the profile list and wires every listener. The
 * select* methods keep the toggle groups mutually exclusive and record the choice in
 * selectedGender and childSelected, which startSymptomCheck later reads. submitAge checks the
 * converted day count against ConfigValues limits before the check starts. onResume may present
 * onboarding, and reload refreshes the grid and title.
 */
package renbetor

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.host.AnimIds
import app.host2.R
import app.menu.DynamicMenuFragment
import app.nav.NavAnimations
import app.symptoms.HealthProfileAdapter
import app.renbetor.ConfigValues
import app.renbetor.encounter.SymptomEncounter
import app.renbetor.encounter.SymptomEncounter.AgeGroup
import app.renbetor.encounter.SymptomEncounter.AgeGroup.ADULT
import app.renbetor.encounter.SymptomEncounter.AgeGroup.CHILD
import com.velvetro.acframework.fragment.BaseFragment.NavMode.PRESENT_OVERLAY
import com.velvetro.acframework.fragment.BaseFragment.NavMode.PUSH
import com.velvetro.ccframework.fragment.BaseCcFragment
import com.velvetro.ccframework.fragment.HealthProfileEditFragment
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile.Gender
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile.Gender.ANY
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile.Gender.FEMALE
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile.Gender.MALE
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfileList
import com.github.paolorotolo.expandableheightlistview.ExpandableHeightGridView
import kotlinx.coroutines.launch
import onboarding.ModularOnboardingFragment

class ProfileSelectFragment : BaseCcFragment() {
    // UI refs
    private val tag = "CCFragProfileSelect"
    private lateinit var msgTop: TextView
    private var tvAgeHint: TextView? = null
    private var tvAdult: TextView? = null
    private var tvChild: TextView? = null
    private var layoutMsgTop: LinearLayout? = null
    private lateinit var groupEditAge: LinearLayout
    private lateinit var editAge: EditText
    private lateinit var spinnerAgeUnits: Spinner
    private lateinit var tvAgeInputError: TextView
    private var btnSubmitAge: LinearLayout? = null
    private var btnAgeHelp: LinearLayout? = null
    private var tvMale: TextView? = null
    private var tvFemale: TextView? = null
    private var tvAny: TextView? = null
    private var iconGeneral: TextView? = null
    private var iconAdd: TextView? = null
    private var tvProfileHint: TextView? = null
    private var profilesGrid: ExpandableHeightGridView? = null
    private var iconInfo: TextView? = null
    private var btnSymptoms: LinearLayout? = null

    // State
    private var selectedGender: Gender? = null
    /**
     * Starts true and is only set false by selectAdult, which onCreateView calls on non-pediatric
     * hosts; pediatric hosts never wire the adult/child toggles, so their encounters always get
     * CHILD.
     */
    private var childSelected = true
    /**
     * Replaced with a freshly loaded list by onCreateView, onResume and reload rather than updated
     * in place.
     */
    private var profileList: SCEHealthProfileList? = null
    /**
     * Created only in onCreateView, so reload relies on that call having already run for the grid
     * to get a non-null adapter.
     */
    private var profileAdapter: HealthProfileAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View? {
        super.onCreateView(inflater, container, savedState)
        val fragmentView = inflater.inflate(R.layout.frag_profile_select, container, false)
        val fragHost = ccHost
        if (fragHost != null) {
            // Starts from an empty encounter so values from an earlier check are not carried into
            // this one.
            fragHost.clearEncounter()
            // Uses the same "ModSCDontShow" preference key that onResume reads, so both entry
            // points to onboarding share one setting.
            fragHost.setRightNavToModOnboarding(fragHost.getSymptomModuleOnboardingFile(), "ModSCDontShow", fragHost.getString(R.string.analytics_screen_symptoms_onboarding))
            val title = fragHost.getString(R.string.title_symptom_checker)
            this.title = title
            msgTop = fragmentView.findViewById(R.id.msg_top)
            tvAgeHint = fragmentView.findViewById(R.id.tv_age_hint)
            tvAdult = fragmentView.findViewById(R.id.tv_adult)
            tvChild = fragmentView.findViewById(R.id.tv_child)
            layoutMsgTop = fragmentView.findViewById(R.id.layout_msg_top)
            tvMale = fragmentView.findViewById(R.id.tv_male)
            tvFemale = fragmentView.findViewById(R.id.tv_female)
            tvAny = fragmentView.findViewById(R.id.tv_any)
            iconGeneral = fragmentView.findViewById(R.id.icon_general)
            iconAdd = fragmentView.findViewById(R.id.icon_add)
            tvProfileHint = fragmentView.findViewById(R.id.tv_profile_hint)
            groupEditAge = fragmentView.findViewById(R.id.group_edit_age)
            editAge = fragmentView.findViewById(R.id.edittext_age)
            spinnerAgeUnits = fragmentView.findViewById(R.id.spinner_age_units)
            tvAgeInputError = fragmentView.findViewById(R.id.tv_input_age_error)
            btnSubmitAge = fragmentView.findViewById(R.id.btn_submit_age)
            btnAgeHelp = fragmentView.findViewById(R.id.btn_age_help)
            profilesGrid = fragmentView.findViewById(R.id.grid_profiles)
            iconInfo = fragmentView.findViewById(R.id.icon_info)
            btnSymptoms = fragmentView.findViewById(R.id.btn_symptoms)
            tvAgeInputError = fragmentView
                    .findViewById(R.id.tv_input_age_error)
            // Loads the icon font from app assets and applies it to the three icon views, whose
            // text is set to glyph code points of that font.
            val fontAwesomeFont = Typeface.createFromAsset(requireContext().assets, "config/font/FontAwesome.otf")
            iconGeneral?.setTypeface(fontAwesomeFont)
            iconGeneral?.text = "\uF138"
            iconAdd?.setTypeface(fontAwesomeFont)
            iconAdd?.text = "\uF234"
            iconInfo?.setTypeface(fontAwesomeFont)
            iconInfo?.text = "\uF05A"
            // This encounter is only reachable from the spinner listener below; startSymptomCheck
            // and the grid click each build their own SymptomEncounter.
            val encounter = SymptomEncounter(fragHost)
            editAge = fragmentView.findViewById(R.id.edittext_age)
            spinnerAgeUnits = fragmentView.findViewById(R.id.spinner_age_units)
            // Each spinner pick copies the unit label at the same position into searchText, so the
            // string array's order must match the spinner's entries.
            spinnerAgeUnits.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                private val ageTypeArr: Array<String>
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    encounter.searchText = ageTypeArr[position]
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    TODO("Not yet implemented")
                }

                init {
                    ageTypeArr = resources.getStringArray(R.array.spinner_age_units)
                }
            }
            // Compares the host setting as a string: only the exact text "false" hides the age
            // entry group, and any other value shows it.
            if (fragHost.appDef.useAgeInDays == "false") {
                groupEditAge.visibility = View.GONE
            } else {
                groupEditAge.visibility = View.VISIBLE
            }
            profileAdapter = HealthProfileAdapter(inflater)
            profileList = SCEHealthProfileList()
            // load fills the list from host-provided data; the non-null assertion is safe because
            // the list was assigned on the line above.
            profileList!!.load(fragHost)
            val list = profileList
            // With no saved profiles the grid gets no adapter here and the profile hint texts keep
            // their layout defaults.
            if (list != null && list.size() > 0) {
                showProfilesSection()
                profilesGrid?.isFocusable = false
                profilesGrid?.isExpanded = true
                profilesGrid?.adapter = profileAdapter
                profileAdapter?.setProfiles(list.profiles)
            }
            // With age entry visible the input is validated first; when hidden, startSymptomCheck
            // runs directly and its age parse fails, so no age is assigned.
            btnSubmitAge?.setOnClickListener(View.OnClickListener {
                if (groupEditAge.visibility == View.VISIBLE) {
                    submitAge()
                } else {
                    startSymptomCheck()
                }
            })
            // Opens the profile editor as an overlay without a profile id, unlike the grid click,
            // which passes one.
            btnAgeHelp?.setOnClickListener(View.OnClickListener {
                val f = HealthProfileEditFragment()
                f.setContentFragment(this@ProfileSelectFragment)
                fragHost.navigateTo(f, NavAnimations(PRESENT_OVERLAY, AnimIds.overlayEnter, AnimIds.overlayStay, AnimIds.overlayStay, AnimIds.overlayExit))
            })
            // Gender defaults to ANY on every view creation, so selectedGender is non-null from
            // here on.
            selectAnyGender()
            tvMale?.setOnClickListener(View.OnClickListener { selectMale() })
            tvFemale?.setOnClickListener(View.OnClickListener { selectFemale() })
            tvAny?.setOnClickListener(View.OnClickListener { selectAnyGender() })
            btnSymptoms?.setOnClickListener {
                val loadingDialog = context?.let { fragHost.createLoadingDialog(it) }
                // The coroutine is tied to the view lifecycle, so it is cancelled if the view is
                // destroyed before navigation finishes.
                viewLifecycleOwner.lifecycleScope.launch {
                    fragHost.hideMainFragments()
                    firebaseEvent("select_symptoms_instructions")
                    val menu = fragHost.getLocaleHelper()?.getSupplementalDALVEZOMenu(fragHost.getString(R.string.symptoms_instructions_menu), fragHost.isPediatric())
                    val f = DynamicMenuFragment()
                    // When the locale helper or menu lookup yields null, the DynamicMenuFragment
                    // is still pushed but without a menu.
                    if(menu!=null) f.setMenu(menu)
                    fragHost.navigateTo(f, NavAnimations(PUSH))
                    loadingDialog?.dismiss()
                }
            }
            // Only non-pediatric hosts show the tagline and get adult as the default group with
            // working adult/child toggles.
            if (!fragHost.isPediatric()) {
                showTagline()
                selectAdult()
                tvAdult?.setOnClickListener(View.OnClickListener { selectAdult() })
                tvChild?.setOnClickListener(View.OnClickListener { selectChild() })
            }
            // Complete profiles start a check directly; incomplete or missing ones open the editor
            // so the user can finish them.
            profilesGrid?.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                val p = profileAdapter?.getProfile(position)
                if (p != null && p.isComplete) {
                    // Pediatric hosts reject a profile whose age in days reaches
                    // ConfigValues.getMediumLimit(); with a limit of M, a profile aged exactly M
                    // shows the toast.
                    if (fragHost.isPediatric() && p.getAgeInDays() >= ConfigValues.getMediumLimit()) {
                        Toast.makeText(fragHost, fragHost.getString(R.string.toast_profile_age_pediatric_limit), Toast.LENGTH_LONG).show()
                    } else {
                        val encounter = SymptomEncounter(fragHost)
                        // The boundary is inclusive here: on a non-pediatric host a profile aged
                        // exactly M becomes CHILD, and M + 1 becomes ADULT.
                        encounter.ageGroup = if (p.getAgeInDays() <= ConfigValues.getMediumLimit()) AgeGroup.CHILD else AgeGroup.ADULT
                        encounter.age = p.getAgeInDays()
                        encounter.gender = p.gender ?: ANY
                        encounter.topicCode = p.name
                        encounter.chiefComplaint = p.id
                        // Marks the encounter complete according to whether the profile is the
                        // user's own.
                        encounter.setComplete(p.isSelf)
                        fragHost.setEncounter(encounter)
                        fragHost.navigateTo(SymptomBrowserFragment(), NavAnimations(PUSH))
                        firebaseEvent("check_symptoms", "profile" to fragHost.getString(R.string.analytics_profile_saved))
                    }
                } else {
                    val f = HealthProfileEditFragment()
                    f.setContentFragment(this@ProfileSelectFragment)
                    // A null profile falls back to id "0".
                    f.setHealthProfileId(p?.id?:"0")
                    fragHost.navigateTo(f, NavAnimations(PRESENT_OVERLAY, AnimIds.overlayEnter, AnimIds.overlayStay, AnimIds.overlayStay, AnimIds.overlayExit))
                }
            }
        }
        return fragmentView
    }

    /**
     * Identifies this fragment in the back stack by the same tag used in logging.
     */
    override fun getBackstackTag(): String = tag

    override fun onResume() {
        super.onResume()
        val fragHost = ccHost
        if (fragHost != null) {
            profileList = SCEHealthProfileList()
            profileList!!.load(fragHost)
            // The stored value, defaulting to true when the key is absent, decides whether
            // onboarding is presented on each resume.
            val showOnboarding = fragHost.getSharedPreferences("HostActivity",
                    Context.MODE_PRIVATE).getBoolean("ModSCDontShow", true)
            if (showOnboarding) {
                val onboardingFragment = ModularOnboardingFragment()
                onboardingFragment.setupOnboarding(fragHost.getSymptomModuleOnboardingFile(), fragHost)
                onboardingFragment.setPrefsKey("ModSCDontShow")
                onboardingFragment.setAnalyticsScreen(fragHost.getString(R.string.analytics_screen_symptoms_onboarding))
                fragHost.navigateTo(onboardingFragment, NavAnimations(PRESENT_OVERLAY))
            }
        }
    }

    /**
     * Records a screen view each time the fragment starts; the screen name is null when no host is
     * attached.
     */
    override fun onStart() {
        super.onStart()
        val fragHost = ccHost
        firebaseScreenView(fragHost?.getString(R.string.analytics_screen_profile_select))
    }

    /**
     * Rebuilds the profile list and, only when it has entries, rebinds the grid and notifies the
     * adapter; an empty list leaves the grid as it was, and the title is reset either way.
     */
    override fun reload() {
        val fragHost = ccHost
        if (fragHost != null) {
            profileList = SCEHealthProfileList()
            profileList!!.load(fragHost)
            if ((profileList?.size() ?: 0) > 0) {
                showProfilesSection()
                profilesGrid?.isFocusable = false
                profilesGrid?.isExpanded = true
                profilesGrid?.adapter = profileAdapter
                profileList?.let { profileAdapter?.setProfiles(it.profiles) }
                profileAdapter?.notifyDataSetChanged()
            }
            fragHost.setTitle(fragHost.getString(R.string.title_symptom_checker))
        }
    }

    /**
     * Shows the grid and swaps both hint labels to their profile-specific strings.
     */
    private fun showProfilesSection() {
        profilesGrid?.visibility = View.VISIBLE
        val fragHost = ccHost
        tvAgeHint?.text = fragHost?.getString(R.string.profiles_age_hint)
        tvProfileHint?.text = fragHost?.getString(R.string.profiles_profile_hint)
    }

    /**
     * Called only for non-pediatric hosts, it reveals the top message area and fills it with the
     * age/gender tagline.
     */
    private fun showTagline() {
        layoutMsgTop?.visibility = View.VISIBLE
        val tagline = getString(R.string.tagline_select_age_gender)
        msgTop.text = tagline
    }

    /**
     * Reads the typed age, converts it to days through toDays and rejects values over the host's
     * limit by showing an error and returning before any encounter is built.
     */
    private fun submitAge() {
        val fragHost = ccHost
        if (fragHost != null) {
            val age = editAge.text.toString()
            // Empty input or the literal "0" skips conversion and only shows the error view.
            if (age.isNotEmpty() && age != "0") {
                val unit = spinnerAgeUnits.selectedItem.toString()
                // For example, 3 with unit "Weeks" gives 21 days, and 2 "Years" gives 730 days.
                val days = toDays(unit, Integer.valueOf(age))
                if (fragHost.isPediatric()) {
                    // Pediatric hosts compare days against ConfigValues.mediumLimit (21 years, the
                    // profile grid's limit) with >=, while other hosts use ConfigValues.largeLimit
                    // with a strict >.
                    if (days >= ConfigValues.getMediumLimit()) {
                        tvAgeInputError.visibility = View.VISIBLE
                        tvAgeInputError.text = getString(R.string.error_age_pediatric_limit)
                        return
                    }
                } else {
                    // Non-pediatric hosts allow an age equal to the large limit and reject only
                    // larger values.
                    if (days > ConfigValues.getLargeLimit()) {
                        tvAgeInputError.visibility = View.VISIBLE
                        tvAgeInputError.text = getString(R.string.error_age_limit)
                        return
                    }
                }
                startSymptomCheck()
            } else {
                // The error view is made visible with whatever text it currently holds; no message
                // is set on this path.
                tvAgeInputError.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Converts an amount in the given unit to approximate days using fixed factors: 7 per week, 30
     * per month, 365 per year. Matching is on exact English or Spanish labels, so 4 "Meses" gives
     * 120.
     */
    private fun toDays(unit: String, input: Int): Int {
        when (unit) {  // Unit names in English or Spanish
            "Days", "Días" // days
            -> return input
            "Weeks", "Semanas" // weeks
            -> return 7 * input
            "Months", "Meses" // months
            -> return 30 * input
            "Years", "Años" // years
            -> return 365 * input
        }
        // An unrecognised unit label is treated as days and returns the input unchanged.
        return input
    }

    /**
     * Builds a fresh encounter from the current toggles and inputs, stores it on the host and
     * pushes SymptomBrowserFragment; navigation and the analytics event still run when no
     * encounter could be built.
     */
    private fun startSymptomCheck() {
        val encounter = ccHost?.let { SymptomEncounter(it) }
        encounter?.ageGroup = if (childSelected) CHILD else ADULT
        Log.d(tag, "just set encounter ageGroup to " + if (childSelected) "child" else "adult")
        val unit = spinnerAgeUnits.selectedItem.toString()
        // A non-numeric age throws NumberFormatException, which is caught, so the encounter keeps
        // no assigned age and the check still proceeds.
        try {
            val days = toDays(unit, Integer.valueOf(editAge.text.toString()))
            encounter?.age = days
            Log.d(tag, "just set encounter ageInDays to $days")
        } catch (e: NumberFormatException) {
        }
        // The selected unit label is stored as searchText on this encounter.
        encounter?.searchText = unit
        // Falls back to ANY if no gender was recorded.
        encounter?.gender = selectedGender ?: ANY
        if (encounter != null) {
            ccHost?.setEncounter(encounter)
        }
        ccHost?.navigateTo(SymptomBrowserFragment(), NavAnimations(PUSH))
        firebaseEvent("check_symptoms", "profile" to ccHost?.getString(R.string.analytics_profile_entered_age).orEmpty())
    }

    /**
     * Each gender selector marks one view selected and colours it, marks the other two unselected
     * and stores the matching Gender; nothing changes when ccHost is null.
     */
    protected fun selectAnyGender() {
        val fragHost = ccHost
        if (fragHost != null) {
            tvAny?.isSelected = true
            tvMale?.isSelected = false
            tvFemale?.isSelected = false
            tvAny?.setTextColor(ContextCompat.getColor(fragHost, R.color.selected))
            tvMale?.setTextColor(ContextCompat.getColor(fragHost, R.color.unselected))
            tvFemale?.setTextColor(ContextCompat.getColor(fragHost, R.color.unselected))
            selectedGender = ANY
        }
    }

    /**
     * Together with selectAdult, this keeps exactly one of the adult/child labels selected and
     * sets childSelected to match; nothing changes without a host.
     */
    protected fun selectChild() {
        val fragHost = ccHost
        if (fragHost != null) {
            tvAdult?.isSelected = false
            tvChild?.isSelected = true
            tvChild?.setTextColor(ContextCompat.getColor(fragHost, R.color.selected))
            tvAdult?.setTextColor(ContextCompat.getColor(fragHost, R.color.unselected))
            childSelected = true
        }
    }

    protected fun selectFemale() {
        val fragHost = ccHost
        if (fragHost != null) {
            tvFemale?.isSelected = true
            tvMale?.isSelected = false
            tvAny?.isSelected = false
            tvFemale?.setTextColor(ContextCompat.getColor(fragHost, R.color.selected))
            tvMale?.setTextColor(ContextCompat.getColor(fragHost, R.color.unselected))
            tvAny?.setTextColor(ContextCompat.getColor(fragHost, R.color.unselected))
            selectedGender = FEMALE
        }
    }

    protected fun selectMale() {
        val fragHost = ccHost
        if (fragHost != null) {
            tvMale?.isSelected = true
            tvFemale?.isSelected = false
            tvAny?.isSelected = false
            tvMale?.setTextColor(ContextCompat.getColor(fragHost, R.color.selected))
            tvFemale?.setTextColor(ContextCompat.getColor(fragHost, R.color.unselected))
            tvAny?.setTextColor(ContextCompat.getColor(fragHost, R.color.unselected))
            selectedGender = MALE
        }
    }

    protected fun selectAdult() {
        val fragHost = ccHost
        if (fragHost != null) {
            tvAdult?.isSelected = true
            tvChild?.isSelected = false
            tvAdult?.setTextColor(ContextCompat.getColor(fragHost, R.color.selected))
            tvChild?.setTextColor(ContextCompat.getColor(fragHost, R.color.unselected))
            childSelected = false
        }
    }
}
