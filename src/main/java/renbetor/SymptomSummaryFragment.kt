/*
 * Shows the result screen of a symptom check: the topic title, the selected symptom's details as
 * HTML, its recommended action, a coloured status icon and a list of triage buttons. onCreateView
 * inflates the layout and then, inside a coroutine tied to the view lifecycle and a run block on
 * ccHost, binds the views, marks the host's encounter as step 3, looks up the topic and builds a
 * CCButtonMenuAdapter from TriageMatcher elements. Each button click logs an analytics event, then
 * dispatches on the action's type string. Depending on that string it dials a saved provider,
 * shows a stored contact, pushes an advice or first-aid fragment, or executes the action itself.
 * The share row emails a summary built from topic and selectedOption, and the close row returns to
 * the landing menu.
 */
package renbetor

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.miteren.MiteRenFragment
import app.miteren.SpecialTopicFragment
import com.velvetro.acframework.data.action.ACDialAction
import com.velvetro.acframework.data.action.ACSendEmailAction
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.BaseFragment
import com.velvetro.ccframework.adapter.cc.dmenu.CCButtonMenuAdapter
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOElement
import com.velvetro.ccframework.fragment.BaseCcFragment
import com.velvetro.ccframework.renbetor.data.content.SCTopic
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfileList
import com.velvetro.ccframework.renbetor.data.encounter.SCEProvider
import com.pelrolin.myach.R.color as AppColors
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import com.pelrolin.myach.R.array as TextFormatRes
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.nav.NavAnimations
import app.renbetor.encounter.Symptom
import app.renbetor.encounter.SymptomEncounter
import app.renbetor.encounter.TriageMatcher

/**
 * Takes no arguments of its own. Everything it shows comes from ccHost's current encounter, so
 * that encounter should already hold at least one selected symptom when the view is created.
 */
class SymptomSummaryFragment : BaseCcFragment() {

    /**
     * Care topic looked up from the encounter's symptom topic id. It feeds the email text, the
     * advice screen title and the analytics parameters, and stays null until the view coroutine
     * has run.
     */
    private var topic: SCTopic? = null
    /**
     * Encounter taken from the host in onCreateView. This fragment sets its step to 3 and reads
     * its age group and chief complaint when buttons are clicked.
     */
    private var encounter: SymptomEncounter? = null
    /**
     * First entry of the encounter's selected symptoms. Its details, summary, category and
     * ageCategory drive the advice text, action text, first-aid lookup and icon colour.
     */
    private var selectedOption: Symptom? = null
    /**
     * Rebuilt on every onCreateView from the TriageMatcher elements, with the click handling
     * defined inline there.
     */
    var menuAdapter: CCButtonMenuAdapter? = null

    /**
     * This and the view fields below are bound inside the coroutine, so they are null until it
     * runs and whenever ccHost is null.
     */
    var menuList: RecyclerView? = null
    private var titleView: TextView? = null
    private var adviceView: TextView? = null
    private var shareLayout: LinearLayout? = null
    private var closeLayout: LinearLayout? = null
    private var actionView: TextView? = null
    private var shareIcon: TextView? = null
    private var gridIcon: TextView? = null
    private var checkIcon: TextView? = null
    /**
     * Returns null when topic or its advice is null; otherwise returns an HTML fragment with
     * details, recommended action, a store link built from the host package name, then the advice
     * text and footer.
     */
    private fun buildEmailBody(): String? {
        return topic?.advice?.let { emailAdvice ->
            "${ccHost?.getString(StringIds.email_label_details)}: </b> ${selectedOption?.details}<br/><br/><b>${ccHost?.getString(StringIds.email_label_recommended_action)}: </b> ${selectedOption?.summary}<br/><br/><b>${ccHost?.getString(StringIds.email_label_app_link)} <a href=\"https://play.google.com/store/apps/details?id=${ccHost?.getPackageName()}\"> ${ccHost?.getString(StringIds.app_name)}</a> ${ccHost?.getString(StringIds.email_label_advice)}:</b><br/>${emailAdvice.text}<br/><br/><br/><b>${emailAdvice.footer}</b>"
        }
    }

    /**
     * Produces "<app name> <subject label>: <topic title>". With a null host or topic, the missing
     * parts print as "null".
     */
    private fun buildEmailSubject(): String {
        return "${ccHost?.getString(StringIds.app_name)} ${ccHost?.getString(StringIds.email_subject_label)}: ${topic?.title}"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated here rather than taken from the super call, so that result is
        // ignored.
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(LayoutIds.fragment_symptom_summary, container, false)
        // Created only when the fragment has a context and a host. It is dismissed once the topic
        // lookup finishes, before the menu is built.
        val loadingDialog =
            context?.let { ccHost?.createLoadingDialog(it) }

        // Bound to the view lifecycle, so this work and the click handling it sets up are
        // cancelled when the view is destroyed. If ccHost is null, the run block is skipped and
        // the bare inflated layout is returned.
        viewLifecycleOwner.lifecycleScope.launch {
            ccHost?.run {
                menuList = view.findViewById(ResIds.menu_list)
                titleView = view.findViewById(ResIds.title_text)
                adviceView = view.findViewById(ResIds.advice_text)
                actionView = view.findViewById(ResIds.action_text)
                shareLayout = view.findViewById(ResIds.share_layout)
                closeLayout = view.findViewById(ResIds.close_layout)
                shareIcon = view.findViewById(ResIds.share_icon)
                gridIcon = view.findViewById(ResIds.grid_icon)
                checkIcon = view.findViewById(ResIds.check_icon)
                showContactButton()
                // The fragment qualifier is needed because inside ccHost.run an unqualified title
                // or encounter could resolve to the host's members.
                this@SymptomSummaryFragment.title = getString(StringIds.title_symptom_summary)
                this@SymptomSummaryFragment.encounter = this.getEncounter()
                // set step to 3
                this@SymptomSummaryFragment.encounter?.step = 3
                // Falls back to the id "0" when the encounter or its symptom topic is missing.
                topic = getLocaleHelper()?.getTopic(
                    this@SymptomSummaryFragment.encounter?.findSymptomTopic()?.id ?: "0"
                )
                loadingDialog?.dismiss()

                // get(0) throws on an empty list, so this expects the encounter to carry at least
                // one selected symptom; a null list just leaves selectedOption null.
                selectedOption =
                    this@SymptomSummaryFragment.encounter?.state?.selectedSymptoms?.get(0)
                // toMutableList gives the matcher its own list, so changes it makes do not touch
                // the host's triageOptions. With no DalveZo data the matcher and elements are
                // null.
                val triageMatcher = getDalveZo()?.triageOptions?.toMutableList()?.let { TriageMatcher(it) }
                val elements = this@SymptomSummaryFragment.encounter?.let { iEncounter ->
                    triageMatcher?.buildElements(iEncounter, this)
                }

                // Called per tapped row. A row that is not a DALVEZOElement yields a null action,
                // every type flag below is then false, and the final else branch does nothing.
                menuAdapter = CCButtonMenuAdapter(elements, this@run) { row ->
                    val action = (row as? DALVEZOElement)?.makeCCAction(this@run)?.getSubclassAction()
                    // The nullable String equals compares case-insensitively and returns false for
                    // a null type. For example, "CallDoctor" still sets callDoctor.
                    val callDoctor = action?.type
                        .equals("callDoctor", ignoreCase = true)
                    val callDentist = action?.type
                        .equals("callDentist", ignoreCase = true)
                    val showSelContact = action?.type
                        .equals("showSelContact", ignoreCase = true)
                    val miteRen = action?.type
                        .equals("showMiteRen", ignoreCase = true)
                    val showFirstAid = action?.type
                        .equals("showFirstAid", ignoreCase = true)

                    // Titles for dial actions depend on age group, and any group other than ADULT,
                    // including null, uses the child string. For other rows, the title "Fever"
                    // with an empty subtitle gives "Fever  ", and with subtitle "Mild" it gives
                    // "Fever  :  Mild".
                    val eventTitle = when {
                        callDoctor -> if (this@SymptomSummaryFragment.encounter?.ageGroup == SymptomEncounter.AgeGroup.ADULT) getString(
                            StringIds.call_doctor_adult
                        ) else getString(
                            StringIds.call_doctor_child
                        )
                        callDentist -> if (this@SymptomSummaryFragment.encounter?.ageGroup == SymptomEncounter.AgeGroup.ADULT) getString(
                            StringIds.call_dentist_adult
                        ) else getString(
                            StringIds.call_dentist_child
                        )
                        else -> {
                            val title = (row as? DALVEZOElement)?.title
                            val separator = if ((row as? DALVEZOElement)?.subtitle
                                    ?.isNotEmpty() == true
                            ) {
                                " : "
                            } else {
                                ""
                            }
                            val subtitle = (row as? DALVEZOElement)?.subtitle
                            "$title $separator $subtitle"
                        }
                    }
                    // Logged for every click before the action runs, including clicks that later
                    // show a toast or end early.
                    this@SymptomSummaryFragment.firebaseEvent(
                        "select_triage_option",
                        "title" to eventTitle,
                        "recommended_action" to selectedOption?.summary.orEmpty(),
                        "care_guide" to topic?.title.orEmpty(),
                        "age_group" to this@SymptomSummaryFragment.encounter?.ageGroupValue.orEmpty()
                    )

                    when {
                        callDoctor -> {
                            // Without a chief complaint there is no profile to look up, so only a
                            // toast is shown.
                            if (this@SymptomSummaryFragment.encounter?.chiefComplaint == null) {
                                Toast.makeText(
                                    this@run,
                                    getString(StringIds.no_profile_doctor),
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                // A fresh list is loaded with the host context on each click, so
                                // the lookup uses whatever profiles are stored at tap time.
                                val healthProfileList = SCEHealthProfileList().apply {
                                    load(this@run)
                                }
                                // A missing profile ends the click handler silently through the
                                // labelled return.
                                val healthProfile =
                                    healthProfileList.getHealthProfile(this@SymptomSummaryFragment.encounter?.chiefComplaint)
                                        ?: return@CCButtonMenuAdapter
                                // Dials the primary care provider's phone. When that provider is
                                // absent, a message formatted from the profile via the array
                                // resource is shown instead.
                                if (healthProfile.getProvider(SCEProvider.ProviderType.PRIMARYCARE) != null) {
                                    ACDialAction(this@run).apply {
                                        phone = (healthProfile.getProvider(
                                            SCEProvider.ProviderType.PRIMARYCARE
                                        )?.phone)
                                    }.execute()
                                } else {
                                    val msg =
                                        formatProfileString(
                                            TextFormatRes.no_primary_care_provider,
                                            healthProfile
                                        )
                                    Toast.makeText(
                                        this@run,
                                        msg,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }
                        // Mirrors callDoctor but looks for a DENTIST provider and uses the dentist
                        // strings.
                        callDentist -> {
                            if (this@SymptomSummaryFragment.encounter?.chiefComplaint == null) {
                                Toast.makeText(
                                    this@run,
                                    getString(StringIds.no_profile_dentist),
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                val healthProfileList = SCEHealthProfileList().apply {
                                    load(this@run)
                                }
                                val healthProfile =
                                    healthProfileList.getHealthProfile(this@SymptomSummaryFragment.encounter?.chiefComplaint)
                                        ?: return@CCButtonMenuAdapter
                                if (healthProfile.getProvider(SCEProvider.ProviderType.DENTIST) != null) {
                                    ACDialAction(this@run).apply {
                                        phone = (healthProfile.getProvider(
                                            SCEProvider.ProviderType.DENTIST
                                        )?.phone)
                                    }.execute()
                                } else {
                                    val msg = formatProfileString(
                                        TextFormatRes.no_dentist_provider,
                                        healthProfile
                                    )
                                    Toast.makeText(
                                        this@run,
                                        msg,
                                        Toast.LENGTH_LONG
                                    )
                                        .show()
                                }
                            }
                        }
                        showSelContact -> {
                            // Contact selection kept by the host's contact helper. The literal
                            // "EMPTY" marks an unset field.
                            val metaData = getContactHelper()?.getSelection()
                            // The contact view is shown only when none of the id, label and
                            // template equals "EMPTY"; otherwise a fixed toast appears.
                            if (metaData?.contactId != "EMPTY" && metaData?.label != "EMPTY" && metaData?.templateId != "EMPTY") {
                                ACShowViewAction(this@run).run {
                                    this.view = "CCSelectableContact"
                                    this.resource = metaData?.contactId
                                    this.template = metaData?.templateId
                                    this.title = metaData?.label
                                    execute()
                                }
                            } else {
                                Toast.makeText(
                                    this@run,
                                    "Woops! Unable to show this right now",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                        miteRen -> {
                            // Logs a second, advice-specific event in addition to the generic
                            // select_triage_option event above.
                            this@SymptomSummaryFragment.firebaseEvent(
                                "view_care_advice",
                                "age_group" to this@SymptomSummaryFragment.encounter?.ageGroupValue.orEmpty(),
                                "title" to topic?.title.orEmpty(),
                                "id" to topic?.id.orEmpty()
                            )
                            // In the run block that follows, this@run resolves to the innermost
                            // run, which is the ACShowViewAction. So the fragment receives the
                            // action configured with the "miteren" template.
                            ACShowViewAction(this@run).apply {
                                // The advice screen receives a show-view action whose template is
                                // "miteren" and whose title comes from the topic's advice.
                                this.template = "miteren"
                                this.title = topic?.advice?.title
                            }.run {
                                navigateTo(
                                    MiteRenFragment().apply {
                                        showViewAction = this@run
                                    },
                                    NavAnimations(BaseFragment.NavMode.PUSH)
                                )
                            }
                        }
                        showFirstAid -> {
                            // Shown while image data may still be loading, and dismissed after the
                            // lookup.
                            val firstAidDialog = this@SymptomSummaryFragment.context?.let {
                                createLoadingDialog(it)
                            }
                            // Launched separately so the click handler returns at once while this
                            // coroutine polls.
                            viewLifecycleOwner.lifecycleScope.launch {
                                // wait until the image data has finished loading
                                while (getLocaleHelper()?.imageLoading == true) {
                                    // Polls every 10 ms until the locale helper reports that
                                    // images have loaded, or until the view lifecycle cancels the
                                    // coroutine.
                                    delay(10L)
                                }
                                // This local topic shadows the fragment's topic field within this
                                // block. The image is looked up by the symptom's category, falling
                                // back to "0".
                                val topic =
                                    getLocaleHelper()?.getImage(selectedOption?.category ?: "0")
                                firstAidDialog?.dismiss()
                                ACShowViewAction(this@run).apply {
                                    this.template = "specialtopic"
                                    this.title = topic?.title
                                }.let { showViewAction ->
                                    navigateTo(
                                        SpecialTopicFragment().apply {
                                            // The page title is the found image's id, and the
                                            // subtitle key selects the first-aid variant of the
                                            // special topic screen.
                                            setPageTitle(topic?.id)
                                            setSubtitle("specialtopic-fa")
                                            setAnalyticsScreen(
                                                this@run.getString(StringIds.screen_first_aid_topic))
                                            this.showViewAction = showViewAction
                                        },
                                        NavAnimations(BaseFragment.NavMode.PUSH)
                                    )
                                }
                            }
                        }
                        else -> {
                            // Any other action type, or a null action, is run as the action itself
                            // defines.
                            action?.execute()
                        }
                    }
                }

                menuList?.run {
                    // Non-focusable so the list does not take focus from the rest of the screen.
                    setFocusable(false)
                    setAdapter(menuAdapter)
                }

                titleView?.run {
                    // Shows the encounter's symptom topic title, which may differ from topic when
                    // the locale helper returns another title or no topic.
                    setText(this@SymptomSummaryFragment.encounter?.findSymptomTopic()?.title)
                }

                adviceView?.run {
                    // Details are stored as HTML, so legacy-mode parsing turns tags such as <br/>
                    // into formatted text.
                    setText(Html.fromHtml(selectedOption?.details, Html.FROM_HTML_MODE_LEGACY))
                }

                actionView?.run { setText(selectedOption?.summary) }

                shareIcon?.run {
                    // The typeface must be the fontawesome one for the glyph string from
                    // getIconGlyph to draw as an icon.
                    setTypeface(iconTypefaces?.getTypeface("fontawesome"))
                    setText(getIconGlyph(2000, "fa-share"))
                }
                gridIcon?.run {
                    setTypeface(iconTypefaces?.getTypeface("fontawesome"))
                    setText(getIconGlyph(2000, "fa-th"))
                }
                checkIcon?.apply {
                    setTypeface(iconTypefaces?.getTypeface("fontawesome"))
                    setText(getIconGlyph(2000, "fa-check-circle"))
                    // An ageCategory of 71 selects the emergency colour and 72 the non-emergency
                    // colour. Any other value, including a null option, uses the default colour.
                    when {
                        selectedOption?.ageCategory == 71 -> setTextColor(
                            ContextCompat.getColor(this@run, AppColors.triage_emergency)
                        )
                        selectedOption?.ageCategory == 72 -> setTextColor(
                            ContextCompat.getColor(this@run, AppColors.triage_nonemergency)
                        )
                        else -> setTextColor(ContextCompat.getColor(this@run, AppColors.triage_default))
                    }
                }

                shareLayout?.apply {
                    // Logs the share event and then opens an email whose subject and HTML body are
                    // built at click time, so they reflect the current topic and option.
                    setOnClickListener {
                        this@SymptomSummaryFragment.firebaseEvent(
                            "share_summary_and_advice",
                            "age_group" to this@SymptomSummaryFragment.encounter?.ageGroupValue.orEmpty(),
                            "title" to topic?.title.orEmpty(),
                            "id" to topic?.id.orEmpty()
                        )
                        ACSendEmailAction(this@run).run {
                            this.subject = buildEmailSubject()
                            this.message = buildEmailBody()
                            execute()
                        }
                    }
                }

                // Returns through the host to the landing menu rather than popping this fragment.
                closeLayout?.run { setOnClickListener { showLandingMenu() } }
            }
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        // Logs the screen view on every start, including returns from pushed fragments, not only
        // on first display.
        firebaseScreenView(ccHost?.getString(StringIds.screen_symptom_summary))
    }

    companion object
}
