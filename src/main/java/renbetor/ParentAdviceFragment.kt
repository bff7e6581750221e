/*
 * Shows parent advice content in one RecyclerView that switches between three modes: a category
 * list, an alphabetical topic list with a side letter index, and search results filtered as the
 * user types. onCreateView binds the views, starts async loads of the category index and the topic
 * title rows, builds the adapters and wires the tab, search field and cancel handlers. The show*
 * methods swap the adapter on contentList and track currentAdapter and previousAdapter, so
 * cancelling a search returns to the last browse mode. Picking a topic or category loads its data
 * in a view-lifecycle coroutine behind a loading dialog, logs an analytics event and pushes a new
 * fragment through the host.
 */
package renbetor

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DividerItemDecoration
import app.miteren.SpecialTopicFragment
import com.pelrolin.myach.R.color as AppColors
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import app.nav.NavAnimations
import app.symptoms.AlphabeticListAdapter
import app.symptoms.BodyAreaListAdapter
import app.symptoms.ChoiceAdapter
import app.symptoms.LetterIndexAdapter
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.BaseFragment
import com.velvetro.ccframework.fragment.BaseCcFragment
import com.velvetro.ccframework.renbetor.data.content.SelectableItemList
import kotlinx.coroutines.launch
import app.adapter.ListItem
import onboarding.ModularOnboardingFragment

class ParentAdviceFragment : BaseCcFragment() {
    /**
     * Stays null until the catIndexAsync observer delivers a value, so categoryAdapter is first
     * given null at setup.
     */
    private var categoryIndex: SelectableItemList? = null
    /**
     * Localized label of the active mode, sent as "from_mode" in analytics; before any show* call
     * it is null and is sent as an empty string.
     */
    private var currentMode: String? = null

    // Main UI views
    protected var contentList: RecyclerView? = null
        private set
    private var suggestionList: RecyclerView? = null
    protected var searchField: EditText? = null
        private set
    private var cancelButton: TextView? = null
    private var categoriesTab: TextView? = null
    private var searchTab: TextView? = null
    private var emptyMessage: TextView? = null
    private var searchContainer: LinearLayout? = null

    // Adapters
    private var categoryAdapter: BodyAreaListAdapter? = null
    private var searchAdapter: ChoiceAdapter? = null
    private var topicAdapter: AlphabeticListAdapter? = null
    private var suggestionAdapter: LetterIndexAdapter? = null

    private var searchResults: List<ListItem>? = null
    /**
     * Compared by identity (===) with the adapter fields to tell which mode is on screen.
     */
    protected var currentAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null
        private set
    /**
     * The browse adapter (category or topic) that resetSearchState returns to; the browse switches
     * only overwrite it when leaving the other browse adapter.
     */
    private var previousAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null

    /**
     * On gaining focus, enters search mode unless search is already showing, in which case it only
     * restores the cursor, clears the hint and applies the active style; losing focus does nothing
     * here.
     */
    private inner class SearchFocusListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (v.id == ResIds.search_field) {
                if (hasFocus) {
                    // Keeps a refocus during search from clearing the current results and
                    // re-sending the mode-change and screen events.
                    if (currentAdapter !== searchAdapter) {
                        val ccHost = this@ParentAdviceFragment.ccHost
                        firebaseEvent("change_browser_mode",
                            "from_module" to ccHost?.getString(StringIds.pam_module_name).orEmpty(),
                            "from_mode" to currentMode.orEmpty(),
                            "to_mode" to ccHost?.getString(StringIds.browser_mode_search).orEmpty())
                        firebaseScreenView(ccHost?.getString(StringIds.analytics_screen_pam_search))
                        showSearchResults()
                    } else {
                        searchField?.isCursorVisible = true
                        searchField?.hint = ""
                        updateSearchFieldStyle(true)
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, parent, savedInstanceState)
        val v: View = inflater.inflate(LayoutIds.fragment_pam, parent, false)
        // Without a host, the inflated view is returned unbound: every view field stays null and
        // no handlers are set.
        val ccHost = this@ParentAdviceFragment.ccHost ?: return v

        // "ModPDontShow" is the same preference key that onResume reads to decide whether to show
        // onboarding.
        ccHost.setRightNavToModOnboarding("pamModuleOnboarding.json", "ModPDontShow")

        firebaseScreenView(ccHost.getString(StringIds.analytics_screen_pam_categories))

        title = ccHost.getString(StringIds.title_parent_advice)

        contentList = v.findViewById(ResIds.content_list)
        suggestionList = v.findViewById<View>(ResIds.letter_index_list) as RecyclerView
        categoriesTab = v.findViewById<View>(ResIds.categories_tab) as TextView
        searchTab = v.findViewById<View>(ResIds.topics_tab) as TextView
        // Unlike the hard casts around it, this safe cast leaves searchField null instead of
        // throwing if the view is not an EditText.
        searchField = v.findViewById<View>(ResIds.search_field) as? EditText
        cancelButton = v.findViewById<View>(ResIds.cancel_button) as TextView
        searchContainer = v.findViewById<View>(ResIds.tab_container) as LinearLayout
        emptyMessage = v.findViewById<View>(ResIds.empty_message) as TextView

        Log.w("CCFragPAM", "just before catIndex in fragPAM")
        // The dialog stays up until the category index arrives; with no context no dialog is
        // created.
        val catIndexDialog = getContext()?.let { ccHost.createLoadingDialog(it) }
        // Runs on every emission while the view is alive: each one replaces the index, pushes it
        // into categoryAdapter and switches the list to the category browser, whatever mode is
        // showing.
        ccHost.getLocaleHelper()?.catIndexAsync?.observe(viewLifecycleOwner, { categoryIndex: SelectableItemList ->
            catIndexDialog?.dismiss()
            Log.w("CCFragPAM", "got through catIndex in fragPam")
            this.categoryIndex = categoryIndex
            categoryAdapter?.setBodyAreas(this.categoryIndex)
            showCategoryBrowser()
        })

        categoriesTab?.setOnClickListener {
            // The event is sent before showCategoryBrowser runs, so "from_mode" still holds the
            // mode being left.
            this.firebaseEvent("change_browser_mode",
                "from_module" to ccHost.getString(StringIds.pam_module_name),
                "from_mode" to currentMode.orEmpty(),
                "to_mode" to ccHost.getString(StringIds.browser_mode_categories))
            showCategoryBrowser()
            firebaseScreenView(ccHost.getString(StringIds.analytics_screen_pam_categories))
        }
        searchTab?.setOnClickListener {
            // As with the categories tab, the event goes out before showTopicBrowser updates
            // currentMode.
            this.firebaseEvent("change_browser_mode",
                "from_module" to ccHost.getString(StringIds.pam_module_name),
                "from_mode" to currentMode.orEmpty(),
                "to_mode" to ccHost.getString(StringIds.browser_mode_topics))
            firebaseScreenView(ccHost.getString(StringIds.analytics_screen_pam_topics))
            showTopicBrowser()
        }

        searchField?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let {
                    // Empty text, such as the setText("") in clearSearchField, neither filters nor
                    // hides the message, so the last filtered results stay in the adapter.
                    if (!it.isEmpty()) {
                        searchAdapter?.filter(it.toString())
                        hideEmptyMessage()
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {
                // Show empty message if no results
                if (searchAdapter != null && searchAdapter!!.itemCount == 0 && currentAdapter === searchAdapter) {
                    showNoResultsMessage()
                }
            }
        })

        searchField?.onFocusChangeListener = SearchFocusListener()

        // Ends editing without leaving search mode: the cursor is hidden, the inactive style
        // applied, the keyboard hidden and focus cleared; returning false leaves the action
        // unconsumed.
        searchField?.setOnEditorActionListener { view, actionID, keyEvent ->
            searchField?.isCursorVisible = false
            updateSearchFieldStyle(false)
            acHost?.run {
                hideKeyboard(this, view)
            }
            searchField?.clearFocus()
            false
        }
        cancelButton?.setOnClickListener {
            // The query is read here, before resetSearchState empties the field.
            this.firebaseEvent("cancel_search", "from_module" to ccHost.getString(StringIds.pam_module_name), "query" to searchField?.getText().toString())
            acHost?.run {
                hideKeyboard(this, it)
            }
            resetSearchState()
        }

        val searchLoadingDialog = getContext()?.let { ccHost.createLoadingDialog(it) }
        // topicAdapter and searchAdapter only exist once this returns non-null rows; until then
        // the topic tab and search focus put a null adapter on the list.
        viewLifecycleOwner.lifecycleScope.launch {
            val results = ccHost.getLocaleHelper()?.getPAMTitleRows()
            searchResults = results

            searchLoadingDialog?.dismiss()
            val rows = searchResults
            if (rows != null) {
                // Tapping a row loads the full topic by the row id, builds a "specialtopic"
                // show-view action and a SpecialTopicFragment from it, and pushes that fragment;
                // if the topic is null, its title and id are passed on as null or empty.
                topicAdapter = AlphabeticListAdapter(ccHost, { selectedItem: ListItem ->
                    val dialog = getContext()?.let { ccHost.createLoadingDialog(it) }
                    viewLifecycleOwner.lifecycleScope.launch {
                        ccHost.hideActionIcon()
                        val topic = ccHost.getLocaleHelper()?.getPAMTopicAsync(selectedItem.getId().toString())
                        dialog?.dismiss()
                        val action = ACShowViewAction(ccHost).apply {
                            template = "specialtopic"
                            title = topic?.title
                        }
                        val topicFragment = SpecialTopicFragment()
                        topicFragment.setPageTitle(topic?.id)
                        topicFragment.setSubtitle("specialtopic-pam")
                        topicFragment.setAnalyticsScreen(ccHost.getString(StringIds.analytics_screen_pam_topic))
                        topicFragment.showViewAction = action

                        this@ParentAdviceFragment.firebaseEvent("view_parent_advice",
                            "title" to topic?.title.orEmpty(),
                            "id" to topic?.id.orEmpty())
                        ccHost.navigateTo(topicFragment, NavAnimations(BaseFragment.NavMode.PUSH))
                    }
                })
                // The adapter is given a mutable copy, so later changes to it leave searchResults
                // untouched.
                topicAdapter?.submitList(rows.toMutableList())
                // Same open-topic flow as the topic list, plus a "select_from_search" event
                // carrying the current query and the row's position in the search adapter.
                searchAdapter = ChoiceAdapter(inflater, ccHost, { selectedItem: ListItem ->
                    val dialog = getContext()?.let { ccHost.createLoadingDialog(it) }
                    viewLifecycleOwner.lifecycleScope.launch {
                        ccHost.hideActionIcon()
                        val topic = ccHost.getLocaleHelper()?.getPAMTopicAsync(selectedItem.getId().toString())
                        dialog?.dismiss()
                        this@ParentAdviceFragment.firebaseEvent("select_from_search",
                            "from_module" to ccHost.getString(StringIds.pam_module_name),
                            "item_title" to topic?.title.orEmpty(), "item_id" to topic?.id.orEmpty(),
                            "query" to searchField?.getText().toString(),
                            "position" to searchAdapter?.indexOfItem(selectedItem).toString())
                        val action = ACShowViewAction(ccHost).apply {
                            template = "specialtopic"
                            title = topic?.title
                        }
                        val topicFragment = SpecialTopicFragment()
                        topicFragment.setPageTitle(topic?.id)
                        topicFragment.setSubtitle("specialtopic-pam")
                        topicFragment.setAnalyticsScreen(ccHost.getString(StringIds.analytics_screen_pam_topic))
                        topicFragment.showViewAction = action

                        this@ParentAdviceFragment.firebaseEvent("view_parent_advice",
                            "title" to topic?.title.orEmpty(),
                            "id" to topic?.id.orEmpty())
                        ccHost.navigateTo(topicFragment, NavAnimations(BaseFragment.NavMode.PUSH))
                    }
                })
                searchAdapter?.setTitleRows(rows)
            }
        }

        // Letter index: moves the topic list to the position found for the chosen letter
        suggestionAdapter = LetterIndexAdapter(inflater, {letter: String ->
            val matchedLetterPosition = topicAdapter?.findPositionForLetter(letter)
            // If the title rows have not loaded yet, topicAdapter is null, the lookup yields null
            // and nothing scrolls.
            if (matchedLetterPosition != null) {
                contentList?.scrollToPosition(matchedLetterPosition)
            }
        })
        suggestionList?.setAdapter(suggestionAdapter)

        // Tapping a category hands its category string to loadCategoryTopics, which handles null.
        categoryAdapter = BodyAreaListAdapter(ccHost, {item: ListItem -> loadCategoryTopics(item.getCategory())})
        categoryAdapter!!.setBodyAreas(categoryIndex)
        // Both start on categories, so cancelling a first search returns to the category browser.
        previousAdapter = categoryAdapter
        currentAdapter = categoryAdapter

        showCategoryBrowser();
        return v
    }

    /**
     * Pushes the onboarding overlay on every resume while the "ModPDontShow" preference is true; a
     * missing preference counts as true, so it shows on first use.
     */
    override fun onResume() {
        ccHost?.run {
            val prefs = getSharedPreferences("HostActivity", Context.MODE_PRIVATE)
            if (prefs?.getBoolean("ModPDontShow", true) == true) {
                val onboardingFrag = ModularOnboardingFragment()
                onboardingFrag.setupOnboarding("pamModuleOnboarding.json", this)
                onboardingFrag.setPrefsKey("ModPDontShow")
                navigateTo(onboardingFrag, NavAnimations(BaseFragment.NavMode.PRESENT_OVERLAY))
            }
        }
        super.onResume()
    }

    /**
     * Undoes applyListMargin: a 0 dp right margin and a hidden letter index. The hard cast throws
     * if the list's layout params are null or not margin params.
     */
    private fun resetListLayout() {
        var marginInPx = 0f;
        var margin = resources.getDisplayMetrics().density * marginInPx;
        var layoutParams = contentList?.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.rightMargin = margin.toInt()
        contentList?.layoutParams = layoutParams
        suggestionList?.visibility = View.GONE
    }

    private fun hideEmptyMessage() {
        emptyMessage?.visibility = View.GONE
    }

    /**
     * Brings the tabs back, empties the field and returns to whichever browse mode was last
     * recorded in previousAdapter.
     */
    private fun resetSearchState() {
        searchContainer?.visibility = View.VISIBLE
        clearSearchField()
        // Reset to previous adapter
        if (previousAdapter === topicAdapter) {
            showTopicBrowser()
        } else {
            showCategoryBrowser()
        }
        hideEmptyMessage()
    }

    private fun showTopicBrowser() {
        val ccHost = this@ParentAdviceFragment.ccHost
        currentMode = ccHost?.getString(StringIds.browser_mode_topics)
        // previousAdapter is only updated when coming from categories, so it always names a browse
        // adapter and never the search one.
        if (currentAdapter === categoryAdapter) {
            previousAdapter = currentAdapter
        }
        currentAdapter = topicAdapter
        contentList?.setAdapter(topicAdapter)
        contentList?.addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL))
        updateTabSelection(searchTab)
        // Makes room on the right and shows the letter index, which only this mode uses.
        applyListMargin()
        searchField?.clearFocus()
    }

    private fun showCategoryBrowser() {
        val ccHost = this@ParentAdviceFragment.ccHost
        currentMode = ccHost?.getString(StringIds.browser_mode_categories)
        if (currentAdapter === topicAdapter) {
            previousAdapter = currentAdapter
        }
        currentAdapter = categoryAdapter
        contentList?.setAdapter(categoryAdapter)
        contentList?.addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL))
        updateTabSelection(categoriesTab)
        searchField?.clearFocus()
        // Only re-lays out when the letter index is showing, that is, when arriving from topic
        // mode.
        if (suggestionList?.visibility == View.VISIBLE) {
            resetListLayout()
        }
    }

    /**
     * Entered only from the focus listener, while search is not already showing, so
     * previousAdapter receives a browse adapter.
     */
    private fun showSearchResults() {
        val ccHost = this@ParentAdviceFragment.ccHost
        currentMode = ccHost?.getString(StringIds.browser_mode_search)
        searchField?.isCursorVisible = true
        searchField?.hint = ""
        updateSearchFieldStyle(true)

        // Clear existing results and hide tabs
        searchAdapter?.clear()
        previousAdapter = currentAdapter
        currentAdapter = searchAdapter
        contentList?.setAdapter(searchAdapter)
        contentList?.addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL))
        cancelButton?.visibility = View.VISIBLE
        searchContainer?.visibility = View.GONE
        if (suggestionList?.visibility == View.VISIBLE) {
            resetListLayout()
        }
        // Only makes the message visible; its text changes only in showNoResultsMessage, so it
        // keeps whatever text it last had.
        showEmptyMessage()
    }

    private fun clearSearchField() {
        if (searchField != null) {
            val ccHost = this@ParentAdviceFragment.ccHost
            searchField!!.hint = ccHost?.getString(StringIds.search_hint)
        }
        // This fires the text watcher with empty text, which skips filtering.
        searchField?.setText("")
        updateSearchFieldStyle(false)
        cancelButton?.visibility = View.GONE
    }

    /**
     * The margin is given in dp and converted to pixels: at density 2.0, 30 × 2.0 gives a 60 px
     * right margin.
     */
    private fun applyListMargin() {
        var marginInPx = 30f;
        var margin = resources.getDisplayMetrics().density * marginInPx;
        // A safe cast here, unlike resetListLayout, so odd layout params become null instead of
        // throwing.
        var layoutParams = contentList?.layoutParams as? ViewGroup.MarginLayoutParams
        layoutParams?.rightMargin = margin.toInt()
        contentList?.layoutParams = layoutParams
        suggestionList?.visibility = View.VISIBLE
    }

    /**
     * Sets the visibility first, then the localized no-results text, which stays until it is set
     * again.
     */
    private fun showNoResultsMessage() {
        emptyMessage?.visibility = View.VISIBLE
        if (emptyMessage != null) {
            val ccHost = this@ParentAdviceFragment.ccHost
            emptyMessage!!.text = ccHost?.getString(StringIds.search_no_results)
        }
    }

    private fun showEmptyMessage() {
        emptyMessage?.visibility = View.VISIBLE
    }

    /**
     * A null host returns before any change, and a tab other than the two known ones changes
     * nothing.
     */
    private fun updateTabSelection(selectedTab: TextView?) {
        val ccHost = this@ParentAdviceFragment.ccHost;
        if (ccHost == null) {
            return
        }
        if (selectedTab === categoriesTab) {
            categoriesTab?.isSelected = true
            searchTab?.isSelected = false
            categoriesTab?.setTextColor(ContextCompat.getColor(ccHost, AppColors.tab_text_selected))
            searchTab?.setTextColor(ContextCompat.getColor(ccHost, AppColors.tab_text_unselected))
        } else if (selectedTab === searchTab) {
            searchTab?.isSelected = true
            categoriesTab?.isSelected = false
            searchTab?.setTextColor(ContextCompat.getColor(ccHost, AppColors.tab_text_selected))
            categoriesTab?.setTextColor(ContextCompat.getColor(ccHost, AppColors.tab_text_unselected))
        }
    }

    /**
     * The selected state goes with the color change so the field's drawable state follows focus
     * too.
     */
    private fun updateSearchFieldStyle(isFocused: Boolean) {
        val ccHost = this@ParentAdviceFragment.ccHost
        if (ccHost == null) {
            return
        }
        if (isFocused) {
            searchField?.setTextColor(ContextCompat.getColor(ccHost, AppColors.search_text_active))
            searchField?.isSelected = true
        } else {
            searchField?.setTextColor(ContextCompat.getColor(ccHost, AppColors.search_text_inactive))
            searchField?.isSelected = false
        }
    }

    /**
     * A null category is only logged, and no screen opens. Otherwise the topic list is loaded
     * behind a dialog and a TopicListFragment titled with the category is pushed.
     */
    private fun loadCategoryTopics(category: String?) {
        if (category == null) {
            Log.e("CCFragPAM", "categorySelected(" + category + ") : category was null")
        } else {
            val ccHost = this@ParentAdviceFragment.ccHost ?: return
            val loadingDialog = getContext()?.let { ccHost.createLoadingDialog(it) }
            viewLifecycleOwner.lifecycleScope.launch {
                val list = ccHost.getLocaleHelper()?.getCategoryTopicList(category)
                loadingDialog?.dismiss()
                val topicListFragment = TopicListFragment()
                topicListFragment.displayMode = 5001
                // If the lookup returns null, the new fragment keeps its default rows.
                if (list != null) {
                    topicListFragment.rows = list
                }
                topicListFragment.title = category
                ccHost.hideActionIcon();
                this@ParentAdviceFragment.firebaseEvent("select_parent_advice_category", "title" to category)
                ccHost.navigateTo(topicListFragment, NavAnimations(BaseFragment.NavMode.PUSH))
            }
        }
    }

    companion object
}
