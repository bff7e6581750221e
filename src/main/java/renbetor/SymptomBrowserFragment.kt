package renbetor

import app.symptoms.AlphabeticListAdapter
import app.symptoms.BodyAreaListAdapter
import app.symptoms.ChoiceAdapter
import app.symptoms.LetterIndexAdapter
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import app.miteren.SpecialTopicFragment
import ccframework.R
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.BaseFragment.NavMode
import com.velvetro.ccframework.fragment.BaseCcFragment
import com.velvetro.ccframework.renbetor.data.content.BodyMapTemplate
import com.velvetro.ccframework.renbetor.data.content.SCSpecialTopic
import com.velvetro.ccframework.renbetor.data.content.SCTitle
import com.velvetro.ccframework.renbetor.data.content.SCTopic
import com.velvetro.ccframework.renbetor.data.content.SelectableItemList
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile
import com.velvetro.ccframework.renbetor.scapi.response.Title
import com.velvetro.ccframework.renbetor.scapi.response.TopicTableResponse
import app.renbetor.encounter.SymptomEncounter
import app.renbetor.encounter.Topic
import app.adapter.ListItem
import java.net.URLDecoder
import kotlinx.coroutines.launch
import app.nav.NavAnimations
import onboarding.ModularOnboardingFragment
import app.renbetor.ConfigValues

/**
 * Most work needs ccHost, which is used both as the Context for colours and as the source of the
 * encounter, the locale helper and navigation, so most methods do nothing or return early when it
 * is null.
 */
class SymptomBrowserFragment : BaseCcFragment() {
    private val backstackTag = "CCFragSymptomBrowser"
    /**
     * Holds a BrowseMode value and only matters for the topic browser: in LIST showTopicBrowser
     * shows the WebView body map, while toggleBrowseMode switching to CHILD shows the RecyclerView
     * instead.
     */
    private var mode = BrowseMode.LIST

    /**
     * Adapters/views
     */
    private var searchAdapter: ChoiceAdapter? = null
    private var bodyAdapter: AlphabeticListAdapter? = null
    private var indexAdapter: LetterIndexAdapter? = null
    /**
     * Compared by identity (===) with bodyAdapter, topicAdapter and searchAdapter to decide what
     * each mode switch, the text watcher and onResume do.
     */
    protected var currentAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null
    /**
     * resetSearch shows the body browser only when this is bodyAdapter and the topic browser
     * otherwise. showBodyBrowser and showTopicBrowser overwrite it only when leaving the other
     * browser, and showSearchMode sets it to the list that was showing when search began.
     */
    protected var previousAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null

    /**
     * The single list view that every browser mode reuses by swapping its adapter.
     */
    protected var bodyList: RecyclerView? = null
    /**
     * Hosts the letter index; setListMargin shows it with the body browser and resetListMargin
     * hides it again.
     */
    private var resultsList: RecyclerView? = null
    protected var searchField: EditText? = null
    private var clearButton: TextView? = null
    private var listTab: TextView? = null
    private var bodyTab: TextView? = null
    private var modeButton: TextView? = null
    private var headerText: TextView? = null
    private var webView: WebView? = null
    private var resultsLayout: LinearLayout? = null
    private var webContainer: RelativeLayout? = null
    /**
     * Stays null until the body-area coroutine in onCreateView finishes.
     */
    private var topicAdapter: BodyAreaListAdapter? = null

    /**
     * Data
     */
    private var results: List<ListItem>? = null
    /**
     * Body areas loaded in onCreateView, pediatric or adult according to the isAdult rule there.
     */
    private var scContent: SelectableItemList? = null
    /**
     * Taken from ccHost in onCreateView; supplies age, age group and gender for template choice
     * and analytics, and records the body area, recent searches and special topics.
     */
    private var userProfile: SymptomEncounter? = null
    /**
     * Reported as from_mode or from_screen in analytics events; handlers log it before they
     * overwrite it, so each event carries the mode being left.
     */
    private var modeLabel: String? = null
    /**
     * Rendered only when null, so it survives view recreation while the fragment lives; onResume
     * loads it into the WebView on every resume.
     */
    private var webHtml: String? = null

    /**
     * Focused and unfocused states differ only in text colour and the selected flag; nothing
     * changes when ccHost is null because it is the Context for the colour lookup.
     */
    private fun updateSearchFieldState(focused: Boolean) {
        ccHost?.let {
            if (focused) {
                searchField?.setTextColor(
                    ContextCompat.getColor(
                        it,
                        R.color.search_text_focused
                    )
                )
                searchField?.isSelected = true
            } else {
                searchField?.setTextColor(
                    ContextCompat.getColor(
                        it,
                        R.color.search_text_unfocused
                    )
                )
                searchField?.isSelected = false
            }
        }
    }

    /**
     * Builds and pushes a TopicListFragment for one body area id, filtered by age and gender. A
     * null id is only logged.
     */
    private fun bodyAreaSelected(location: String?) {
        if (location != null) {
            var isAdult: Boolean
            // A missing age falls back to UNSET_AGE (-1), which is below ADULT_AGE, so such a user
            // counts as not adult here.
            val years = ccHost?.getEncounter()?.age ?: UNSET_AGE
            isAdult = if (years < ADULT_AGE) {
                false
            } else {
                true
            }
            // With no profile or no genderLabel the filter below receives "ANY".
            val gender: String = userProfile?.genderLabel ?: "ANY"

            // The area map picks pediatric or adult areas by isAdult. If the id is not found
            // there, the raw id itself becomes the title, for example "knee" stays "knee".
            val bodymap: SelectableItemList? =
                ccHost?.getLocaleHelper()?.buildBodyAreas(!isAdult)
            val bodyAreaTitle = bodymap?.getById(location)?.title ?: location
            val age_group = userProfile?.ageGroupValue
            // Age group and mode fall back to empty strings when unknown.
            firebaseEvent(
                "select_body_area",
                "age_group" to age_group.orEmpty(),
                "body_area" to location,
                "from_screen" to modeLabel.orEmpty()
            )
            userProfile?.setBodyArea(bodyAreaTitle)

            // show the topics of both the pediatric and the adult tables
            val topicListFragment = TopicListFragment()
            topicListFragment.displayMode = 5000
            topicListFragment.title = bodyAreaTitle
            val dialog = context?.let { ccHost?.createLoadingDialog(it) }
            // The fragment is filled and pushed only inside the inner observer, that is after both
            // the pediatric and the adult topic tables have delivered a value for this view
            // lifecycle.
            ccHost?.getLocaleHelper()?.pedTopicTableAsync?.observe(
                viewLifecycleOwner
            ) { pedsTable: TopicTableResponse ->
                ccHost?.getLocaleHelper()?.adultTopicTableAsync?.observe(
                    viewLifecycleOwner
                ) { adultTable: TopicTableResponse ->
                    topicListFragment.allTitles = pedsTable.titles
                    topicListFragment.extraTitles = adultTable.titles
                    val combinedResults = ArrayList<Title>(pedsTable.titles)
                    // The rows to filter are the pediatric titles, plus the adult titles unless
                    // the host is pediatric; with 40 pediatric and 60 adult titles that is 100
                    // rows, or 40 when isPediatric is true.
                    val pedsOnly: Boolean = ccHost!!.isPediatric()
                    if (!pedsOnly) {
                        combinedResults.addAll(adultTable.titles)
                    }
                    // The loading dialog closes once both tables are in hand, before filtering and
                    // navigation.
                    dialog?.dismiss()

                    // filterTitleRows narrows the combined titles to this body area title and
                    // gender; without a locale helper the fragment gets an empty list.
                    val scTitleList =
                        ccHost?.getLocaleHelper()
                            ?.filterTitleRows(combinedResults, bodyAreaTitle, gender)
                            ?: emptyList()
                    topicListFragment.rows = scTitleList
                    ccHost?.navigateTo(topicListFragment, NavAnimations(NavMode.PUSH))
                }
            }
        } else {
            Log.e(
                "CCFragSymptomBrowser",
                "bodyAreaSelected(" + location + "::" + title + ") : bodyArea was null"
            )
        }
    }

    private inner class BodyAreaWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Hostname will be 'bodyarea'
            if (url.startsWith("bodyarea://")) {
                // Separate the hostname from the arguments
                val idx = url.indexOf("//", 0)
                val args = url.substring(idx + 2)
                // A decoding error is only logged, yet the URL is still reported as handled, so
                // the WebView does not try to load it.
                try {
                    // Parse data return
                    val decoded_url = URLDecoder.decode(args, "utf-8")
                    bodyAreaSelected(decoded_url)
                } catch (e: Exception) {
                    Log.e("CCFragSymptomBrowser", "" + e.message)
                }

                // Tell WebView not to handle this URL - we did it
                return true
            }

            // Everything else we let get handled normally
            return false
        }
    }

    /**
     * Undoes setListMargin: the right margin goes back to 0 px and the letter index is hidden.
     */
    private fun resetListMargin() {
        val my_olp: ViewGroup.MarginLayoutParams? =
            bodyList?.getLayoutParams() as ViewGroup.MarginLayoutParams?
        if (my_olp != null) {
            val density = resources.displayMetrics.density
            my_olp.rightMargin = (0f * density).toInt()
        }
        bodyList?.setLayoutParams(my_olp)
        resultsList?.setVisibility(View.GONE)
    }

    private fun hideHeader() {
        headerText?.setVisibility(View.GONE)
    }

    /**
     * Leaves search: restores the tab area that showSearchMode hid, empties the field, then
     * returns to the browser recorded in previousAdapter. hideHeader runs last because the header
     * still shows the result count or the no-match text from search.
     */
    private fun resetSearch() {
        resultsLayout?.setVisibility(View.VISIBLE)
        resetSearchField()
        if (previousAdapter === bodyAdapter) {
            showBodyBrowser()
        } else {
            showTopicBrowser()
        }
        hideHeader()
    }

    /**
     * The body tab shows the alphabetical bodyAdapter with the letter index beside it. The mode
     * button is hidden because BrowseMode only applies to the topic browser, and the RecyclerView
     * is always shown here, whatever mode holds.
     */
    private fun showBodyBrowser() {
        modeLabel = ccHost?.getString(R.string.request_param_mode_body)
        if (currentAdapter === topicAdapter) {
            previousAdapter = currentAdapter
        }
        // bodyAdapter is null until the first title rows arrive in showSearchResults, so before
        // that the list is set to no adapter.
        currentAdapter = bodyAdapter
        bodyList?.setAdapter(bodyAdapter)
        bodyList?.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
        selectTab(bodyTab)
        setListMargin()
        searchField?.clearFocus()
        modeButton?.setVisibility(View.GONE)

        showListView()
    }

    /**
     * The list tab shows the body areas in topicAdapter. In LIST mode the WebView body map
     * replaces the list; in CHILD mode only the icon and modeLabel change and the visibility of
     * the list and WebView stays as it was.
     */
    private fun showTopicBrowser() {
        if (currentAdapter === bodyAdapter) {
            previousAdapter = currentAdapter
        }
        currentAdapter = topicAdapter
        bodyList?.setAdapter(topicAdapter)
        bodyList?.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
        selectTab(listTab)
        searchField?.clearFocus()
        // The index and its margin belong only to the body browser, so they are removed when still
        // shown.
        if (resultsList?.visibility == View.VISIBLE) {
            resetListMargin()
        }
        modeButton?.setVisibility(View.VISIBLE)

        if (mode == BrowseMode.LIST) {
            setListIcon()
            showWebView()
            modeLabel = ccHost?.getString(R.string.request_param_mode_list)
        } else {
            setChildIcon()
            modeLabel = ccHost?.getString(R.string.request_param_mode_child)
        }
    }

    /**
     * Enters search: records the list being left in previousAdapter, puts searchAdapter on the
     * list and hides the tab area. The clear button becomes visible and the header shows the
     * result count until text is typed.
     */
    private fun showSearchMode() {
        modeLabel = ccHost?.getString(R.string.request_param_mode_search)
        searchField?.setCursorVisible(true)
        searchField?.setHint("")
        updateSearchFieldState(true)
        searchAdapter?.clear()

        // remember the list shown before, so clearing the search goes back to it
        previousAdapter = currentAdapter
        currentAdapter = searchAdapter
        bodyList?.setAdapter(searchAdapter)
        bodyList?.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
        clearButton?.setVisibility(View.VISIBLE)
        // resetSearch makes this layout visible again when the search is cleared.
        resultsLayout?.setVisibility(View.GONE)

        if (resultsList?.visibility == View.VISIBLE) {
            resetListMargin()
        }
        showResultCount()
        modeButton?.setVisibility(View.GONE)

        showListView()
    }

    /**
     * Setting the text to "" fires onTextChanged with empty text, which the watcher ignores, so no
     * filtering happens here.
     */
    private fun resetSearchField() {
        searchField?.setHint(ccHost?.getString(R.string.search_your_symptoms_))
        searchField?.setText("")
        updateSearchFieldState(false)
        clearButton?.setVisibility(View.GONE)
    }

    /**
     * Both icon setters pass BrowseMode.LIST as the first argument; only the glyph name differs.
     */
    private fun setChildIcon() {
        modeButton?.text = ccHost?.getIconGlyph(BrowseMode.LIST, "fa-child")
    }

    private fun setListIcon() {
        modeButton?.text = ccHost?.getIconGlyph(BrowseMode.LIST, "fa-th-list")
    }

    /**
     * Makes room on the right for the letter index: 30 dp, or 60 px at a density of 2.0, and shows
     * the index list.
     */
    private fun setListMargin() {
        val my_olp: ViewGroup.MarginLayoutParams? =
            bodyList?.getLayoutParams() as ViewGroup.MarginLayoutParams?
        if (my_olp != null) {
            val density = resources.displayMetrics.density
            my_olp.rightMargin = (30f * density).toInt()
        }
        bodyList?.setLayoutParams(my_olp)
        resultsList?.setVisibility(View.VISIBLE)
    }

    private fun showEmptyMessage() {
        headerText?.setVisibility(View.VISIBLE)
        headerText?.text = ccHost?.getString(R.string.no_symptom_guides_match_)
    }

    /**
     * -1 is MATCH_PARENT, so the web container fills the screen while the list is gone.
     */
    private fun showWebView() {
        webContainer?.setLayoutParams(LinearLayout.LayoutParams(-1, -1))
        bodyList?.setVisibility(View.GONE)
        webView?.setVisibility(View.VISIBLE)
    }

    /**
     * -2 is WRAP_CONTENT. The WebView is made INVISIBLE rather than GONE, so it keeps its layout
     * space inside the container.
     */
    private fun showListView() {
        webContainer?.setLayoutParams(LinearLayout.LayoutParams(-1, -2))
        bodyList?.setVisibility(View.VISIBLE)
        webView?.setVisibility(View.INVISIBLE)
    }

    /**
     * The count text comes from the R.array.result_count resource formatted against the encounter.
     * With no profile the header is visible but its text is set to null.
     */
    private fun showResultCount() {
        headerText?.setVisibility(View.VISIBLE)
        var str: String? = null
        val profile = userProfile
        if (profile != null) {
            str = ccHost?.formatEncounterString(R.array.result_count, profile)
        }
        headerText?.text = str
    }

    /**
     * Only listTab and bodyTab are recognised; any other view, or a null ccHost, changes nothing.
     */
    private fun selectTab(tv: TextView?) {
        val host = ccHost
        if (host != null) {
            if (tv === listTab) {
                listTab?.setSelected(true)
                bodyTab?.setSelected(false)
                listTab?.setTextColor(
                    ContextCompat.getColor(
                        host,
                        R.color.tab_text_selected
                    )
                )
                bodyTab?.setTextColor(
                    ContextCompat.getColor(
                        host,
                        R.color.tab_text_unselected
                    )
                )
            } else if (tv === bodyTab) {
                bodyTab?.setSelected(true)
                listTab?.setSelected(false)
                bodyTab?.setTextColor(
                    ContextCompat.getColor(
                        host,
                        R.color.tab_text_selected
                    )
                )
                listTab?.setTextColor(
                    ContextCompat.getColor(
                        host,
                        R.color.tab_text_unselected
                    )
                )
            }
        }
    }

    /**
     * In each branch the event is sent before modeLabel is updated, so from_mode names the old
     * mode and to_mode the new one.
     */
    private fun toggleBrowseMode() {
        if (mode == BrowseMode.LIST) {
            mode = BrowseMode.CHILD
            setChildIcon()
            showListView()
            firebaseEvent(
                "change_browser_mode",
                "from_module" to ccHost?.getString(R.string.request_param_module).orEmpty(),
                "from_mode" to modeLabel.orEmpty(),
                "to_mode" to ccHost?.getString(R.string.request_param_mode_child).orEmpty()
            )
            modeLabel = ccHost?.getString(R.string.request_param_mode_child)
        } else {
            mode = BrowseMode.LIST
            setListIcon()
            showWebView()
            firebaseEvent(
                "change_browser_mode",
                "from_module" to ccHost?.getString(R.string.request_param_module).orEmpty(),
                "from_mode" to modeLabel.orEmpty(),
                "to_mode" to ccHost?.getString(R.string.request_param_mode_list).orEmpty()
            )
            modeLabel = ccHost?.getString(R.string.request_param_mode_list)
        }
    }

    /**
     * Logs the chosen title, then loads and opens either a regular topic in ProblemFragment or a
     * special topic in SpecialTopicFragment. A missing id is looked up as "0".
     */
    private fun onTopicSelected(topicItem: SCTitle) {
        val host = ccHost ?: return
        val age_group = userProfile?.ageGroupValue
        firebaseEvent(
            "select_care_guide",
            "age_group" to age_group.orEmpty(),
            "title" to topicItem.title.orEmpty(),
            "id" to topicItem.id.orEmpty()
        )

        //get the topic we selected
        if (!topicItem.isSpecialtopic) {
            val dialog = context?.let { host.createLoadingDialog(it) }

            // Runs in the view's lifecycle scope, so the load and the navigation are cancelled if
            // the view is destroyed first.
            viewLifecycleOwner.lifecycleScope.launch {
                val topic: SCTopic? =
                    host.getLocaleHelper()?.getTopic(topicItem.id ?: "0")
                dialog?.dismiss()

                val topicFragment = ProblemFragment()
                // ProblemFragment is pushed even when the lookup returns null; setTopic is just
                // skipped.
                if (topic != null) {
                    topicFragment.setTopic(topic)
                }
                host.navigateTo(
                    topicFragment,
                    NavAnimations(NavMode.PUSH)
                )
            }
        } else {
            val dialog = context?.let { host.createLoadingDialog(it) }

            viewLifecycleOwner.lifecycleScope.launch {
                val topic: SCSpecialTopic? =
                    host.getLocaleHelper()?.getSpecialTopic(topicItem.id ?: "0")
                dialog?.dismiss()
                val enc: SymptomEncounter?
                enc = userProfile
                // The special topic is added to the encounter with empty id and title when the
                // lookup returns null.
                enc?.addTopic(Topic(topic?.id ?: "", topic?.title ?: "", "specialtopic"))
                val act = ACShowViewAction(host)
                act.template = "specialtopic"
                act.title = topic?.title
                val specialTopicFragment = SpecialTopicFragment()
                specialTopicFragment.setPageTitle(topic?.id)
                specialTopicFragment.setSubtitle("specialtopic-st")
                specialTopicFragment.setVisibilityTiming(false, false)
                specialTopicFragment.setAnalyticsScreen(host.getString(R.string.screen_specialtopic))
                specialTopicFragment.showViewAction = act
                host.navigateTo(
                    specialTopicFragment,
                    NavAnimations(NavMode.PUSH)
                )
            }
        }
    }

    /**
     * Called each time a title-row load delivers. It rebuilds bodyAdapter and searchAdapter from
     * the items and then the letter index; null items leave both existing adapters as they were.
     */
    private fun showSearchResults(items: List<ListItem>?, inflater: LayoutInflater) {
        val host = ccHost
        if (host == null) {
            return
        }
        results = items
        if (items != null) {
            // Clicks on items whose data is not an SCTitle are ignored.
            bodyAdapter = AlphabeticListAdapter(host) { item ->
                val topic: SCTitle? = item.data as? SCTitle
                if (topic != null) {
                    onTopicSelected(topic)
                }
            }
            bodyAdapter?.submitList(items.toMutableList())

            searchAdapter = ChoiceAdapter(
                inflater,
                host
            ) { item ->
                val topic: SCTitle? = item.data as? SCTitle
                if (topic != null) {
                    // position is the item's index in searchAdapter as text, or empty when there
                    // is no adapter.
                    firebaseEvent(
                        "select_from_search",
                        "from_module" to host.getString(R.string.request_param_module),
                        "item_title" to topic.title.orEmpty(),
                        "item_id" to topic.id.orEmpty(),
                        "query" to searchField?.getText().toString(),
                        "position" to searchAdapter?.indexOfItem(item)?.toString().orEmpty()
                    )
                    onTopicSelected(topic)
                }
                // The query is stored as a recent search on every click, even when the item's data
                // is not an SCTitle.
                userProfile?.addRecentSearch(searchField?.getText().toString())
            }
            searchAdapter?.setTitleRows(items)
        }

        // Tapping a letter scrolls bodyList to the position bodyAdapter reports for that letter;
        // nothing happens when there is no position.
        indexAdapter =
            LetterIndexAdapter(
                inflater
            ) { s ->
                val index: Int? = bodyAdapter?.findPositionForLetter(s)
                if (index != null) {
                    bodyList?.scrollToPosition(index)
                }
            }
        resultsList?.adapter = indexAdapter
    }

    companion object {
        /**
         * Sentinel for an encounter without a known age; it is below ADULT_AGE, so age checks
         * treat it as not adult unless handled separately.
         */
        private const val UNSET_AGE = -1
        /**
         * Ages at or above this value count as adult in every age check in this class.
         */
        private const val ADULT_AGE = 7665
    }

    override fun getBackstackTag(): String {
        return backstackTag
    }

    /**
     * Without a ccHost the bare inflated layout is returned with no listeners, adapters or loads.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        bundle: Bundle?
    ): View? {
        super.onCreateView(inflater, parent, bundle)
        val v = inflater.inflate(R.layout.fragment_symptom_browser, parent, false)

        val host = ccHost
        if (host == null) {
            Log.e("CCFragSymptomBrowser", "onCreateView() : ccHost was null!")
            return v
        }

        // prepareRenbeTor runs before any locale-helper or template use below.
        host.prepareRenbeTor()
        val title = host.getString(R.string.title_symptom_checker)
        this.title = title

        bodyList = v.findViewById(R.id.symptom_list)
        resultsList = v.findViewById(R.id.index_list)
        listTab = v.findViewById<View>(R.id.list_tab) as TextView
        bodyTab = v.findViewById<View>(R.id.body_tab) as TextView
        modeButton = v.findViewById<View>(R.id.mode_button) as TextView
        searchField = v.findViewById<View>(R.id.search_field) as EditText
        clearButton = v.findViewById<View>(R.id.clear_button) as TextView
        resultsLayout = v.findViewById<View>(R.id.results_layout) as LinearLayout
        webContainer = v.findViewById<View>(R.id.web_container) as RelativeLayout
        headerText = v.findViewById<View>(R.id.header_text) as TextView
        webView = v.findViewById<View>(R.id.body_map_web_view) as WebView

        // The mode button draws its icon as a glyph in the "fontawesome" typeface, so its text
        // must stay a glyph from getIconGlyph.
        modeButton?.setTypeface(host.iconTypefaces?.getTypeface("fontawesome"))
        modeButton?.setText(host.getIconGlyph(BrowseMode.LIST, "fa-th-list"))

        webView?.settings?.javaScriptEnabled = true
        webView?.webViewClient = BodyAreaWebViewClient()

        val template = BodyMapTemplate(host.getScreenSize(), host)
        userProfile = host.getEncounter()
        userProfile?.setSource(1)
        if (webHtml == null) {
            val enc = userProfile
            val repo = host.getLocaleHelper()
            // An age below ConfigValues.getMediumLimit() picks the "child" template; an unset age
            // of -1 does too whenever that limit is above -1. Otherwise gender ANY picks "adult",
            // MALE picks "male", and any other gender, null included, picks "female".
            val splitID: String? = if ((enc?.age ?: UNSET_AGE) < ConfigValues.getMediumLimit()) {
                repo?.getMustacheTemplate("child")
            } else {
                if (enc?.gender?.equals(SCEHealthProfile.Gender.ANY) == true) {
                    repo?.getMustacheTemplate("adult")
                } else if (enc?.gender?.equals(SCEHealthProfile.Gender.MALE) == true) {
                    repo?.getMustacheTemplate("male")
                } else {
                    repo?.getMustacheTemplate("female")
                }
            }
            webHtml = template.render(splitID)
        }

        val dialog = context?.let { host.createLoadingDialog(it) }

        // pick the pediatric or the adult titles for the search lists
        if ((userProfile?.age ?: UNSET_AGE) == UNSET_AGE) {
            if (userProfile?.ageGroup == SymptomEncounter.AgeGroup.CHILD) {
                host.getLocaleHelper()?.pedTitleRowsAsync?.observe(viewLifecycleOwner) { items: List<ListItem> ->
                    dialog?.dismiss()
                    // The same dialog is shown for both loads but dismissed only by this observer.
                    // bodyAreaDialog below covers the body-area load.
                    showSearchResults(items, inflater)
                }
            } else {
                host.getLocaleHelper()?.adultTitleRowsAsync?.observe(viewLifecycleOwner) { items: List<ListItem> ->
                    dialog?.dismiss()
                    showSearchResults(items, inflater)
                }
            }
        } else {
            // The !! cannot fail here: a null profile or null age turns into UNSET_AGE above and
            // takes the first branch.
            if (userProfile?.age!! < ADULT_AGE) {
                host.getLocaleHelper()?.pedTitleRowsAsync?.observe(viewLifecycleOwner) { items: List<ListItem> ->
                    dialog?.dismiss()
                    showSearchResults(items, inflater)
                }
            } else {
                host.getLocaleHelper()?.adultTitleRowsAsync?.observe(viewLifecycleOwner) { items: List<ListItem> ->
                    dialog?.dismiss()
                    showSearchResults(items, inflater)
                }
            }
        }

        //list mode
        listTab?.setOnClickListener {
            // The event's to_mode reflects the current BrowseMode, and CHILD also logs its own
            // screen view, before the topic browser is shown.
            if (mode == BrowseMode.LIST) {
                firebaseEvent(
                    "change_browser_mode",
                    "from_module" to host.getString(R.string.request_param_module),
                    "from_mode" to modeLabel.orEmpty(),
                    "to_mode" to host.getString(R.string.request_param_mode_list)
                )
            } else if (mode == BrowseMode.CHILD) {
                firebaseEvent(
                    "change_browser_mode",
                    "from_module" to host.getString(R.string.request_param_module),
                    "from_mode" to modeLabel.orEmpty(),
                    "to_mode" to host.getString(R.string.request_param_mode_child)
                )
                firebaseScreenView(host.getString(R.string.screen_symptombrowser_child))
            }
            showTopicBrowser()
        }

        bodyTab?.setOnClickListener {
            // Logged before showBodyBrowser so from_mode still names the mode being left.
            firebaseEvent(
                "change_browser_mode",
                "from_module" to host.getString(R.string.request_param_module),
                "from_mode" to modeLabel.orEmpty(),
                "to_mode" to host.getString(R.string.request_param_mode_body)
            )
            showBodyBrowser()
        }

        modeButton?.setOnClickListener { toggleBrowseMode() }

        searchField?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                cs: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Empty text does not refilter, so clearing the field keeps the last results and
            // header.
            override fun onTextChanged(cs: CharSequence?, start: Int, before: Int, count: Int) {
                if (!cs.isNullOrEmpty()) {
                    searchAdapter?.filter(cs.toString())
                    hideHeader()
                }
            }

            // The no-match message appears only while the search list is on screen and the adapter
            // reports zero items.
            override fun afterTextChanged(s: Editable?) {
                if (searchAdapter?.itemCount == 0 && currentAdapter === searchAdapter) {
                    showEmptyMessage()
                }
            }
        })

        // Entering search mode depends on focus alone, not on typing.
        searchField?.onFocusChangeListener = SearchFocusListener()
        // Returning false leaves the editor action unconsumed, so the default handling still runs
        // after the cursor is hidden and the keyboard closed.
        searchField?.setOnEditorActionListener(TextView.OnEditorActionListener { v1, actionId, keyEvent ->
            searchField?.setCursorVisible(false)
            updateSearchFieldState(false)
            acHost?.let { it.hideKeyboard(it, v1) }
            searchField?.clearFocus()
            false
        })

        //clear button
        clearButton?.setOnClickListener { v1 ->
            firebaseEvent(
                "cancel_search",
                "from_module" to host.getString(R.string.request_param_module),
                "query" to searchField?.getText().toString()
            )
            // The query is logged above before resetSearch empties the field.
            acHost?.let { it.hideKeyboard(it, v1) }
            resetSearch()
        }

        // load the body areas for the topic list
        val bodyAreaDialog = context?.let { host.createLoadingDialog(it) }
        // Stricter than bodyAreaSelected, where age alone decides: here the user counts as adult
        // only with a known age at or above ADULT_AGE and an age group other than CHILD, so a
        // CHILD profile of any age gets pediatric areas.
        val isChild =
            userProfile?.ageGroup == SymptomEncounter.AgeGroup.CHILD
        val isNotUnsetAge = userProfile?.age != UNSET_AGE
        val age = userProfile?.age ?: UNSET_AGE
        val isAdult = !isChild && isNotUnsetAge && age >= ADULT_AGE

        // Both adapter markers point at topicAdapter, so a search started before any tab switch
        // returns to the body-area list; the topic browser first appears only once the areas have
        // loaded.
        viewLifecycleOwner.lifecycleScope.launch {
            scContent = host.getLocaleHelper()?.buildBodyAreas(!isAdult)
            bodyAreaDialog?.dismiss()
            topicAdapter = BodyAreaListAdapter(host) { item ->
                bodyAreaSelected(item.getKey())
            }
            topicAdapter?.setBodyAreas(scContent)
            currentAdapter = topicAdapter
            previousAdapter = topicAdapter
            showTopicBrowser()
        }
        return v
    }

    /**
     * The base URL makes relative paths in the rendered HTML resolve inside that asset folder.
     */
    override fun onResume() {
        super.onResume()

        //load interactive body template
        webView?.loadDataWithBaseURL(
            "file:///android_asset/config/mustache/homunculus/2/",
            webHtml!!,
            "text/html",
            "utf-8",
            null
        )

        val host = ccHost
        if (host != null) {
            // Mode 0 opens private preferences. A missing "ModSBDontShow" key counts as true, so
            // onboarding is shown until the stored value is false; with no preferences object it
            // is not shown.
            val prefs: SharedPreferences? = host.getSharedPreferences("HostActivity", 0)
            val show = prefs?.getBoolean("ModSBDontShow", true) ?: false
            if (show) {
                val fragment = ModularOnboardingFragment()
                // The onboarding fragment gets the same key through setPrefsKey and is presented
                // as an overlay.
                fragment.setupOnboarding(host.getRenbeTorOnboardingFile(), host)
                fragment.setPrefsKey("ModSBDontShow")
                fragment.setAnalyticsScreen(host.getString(R.string.symptombrowser_onboarding))
                host.navigateTo(
                    fragment,
                    NavAnimations(NavMode.PRESENT_OVERLAY)
                )
            }
        }
        // Runs on every resume, so any query typed before the fragment was paused is cleared, and
        // search mode, if active, returns to the browser shown before it.
        if (searchAdapter != null && currentAdapter === searchAdapter) {
            resetSearch()
        } else {
            resetSearchField()
        }
    }

    /**
     * The screen view is logged on every start, also when returning from pushed fragments.
     */
    override fun onStart() {
        super.onStart()
        firebaseScreenView(ccHost?.getString(R.string.screen_symptombrowser))
    }

    /**
     * First focus on the search field switches to search mode and logs the change; refocusing
     * while already in search only restores the cursor, hint and focused colours that the editor
     * action hid. Losing focus does nothing here.
     */
    private inner class SearchFocusListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (v.getId() == R.id.search_field) {
                if (hasFocus) {
                    if (currentAdapter !== searchAdapter) {
                        firebaseEvent(
                            "change_browser_mode",
                            "from_module" to ccHost?.getString(R.string.request_param_module).orEmpty(),
                            "from_mode" to modeLabel.orEmpty(),
                            "to_mode" to ccHost?.getString(R.string.request_param_mode_search).orEmpty()
                        )
                        firebaseScreenView(ccHost?.getString(R.string.screen_search))
                        showSearchMode()
                    } else {
                        searchField?.setCursorVisible(true)
                        searchField?.setHint("")
                        updateSearchFieldState(true)
                    }
                }
            }
        }
    }

    /**
     * Plain Int constants compared with ==; mode starts as LIST.
     */
    private object BrowseMode {
        const val LIST: Int = 2000
        const val CHILD: Int = 2001
    }
}
