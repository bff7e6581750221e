/*
 * A fragment that shows a RecyclerView of rows and picks the titles its SymptomRowAdapter builds
 * from, based on the encounter's age against two configured limits and on displayMode. A tap goes
 * through notifyRowSelected. Outside body-area mode, a title opens a PAM special topic. In
 * body-area mode, rows after lastBodyAreaIndex push a child list built by buildBodyList, and
 * earlier rows become an SCTitle that topicSelected opens. The caller must set displayMode, title,
 * rows, allTitles and extraTitles before the view is created. Loads run in the view's
 * lifecycleScope and dismiss the loading dialog before navigating.
 */
package renbetor

import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import app.miteren.SpecialTopicFragment
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import app.adapter.ListItem
import app.nav.NavAnimations
import app.renbetor.ConfigValues
import app.renbetor.encounter.SymptomEncounter
import app.renbetor.encounter.Topic
import app.symptoms.SymptomRowAdapter
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.BaseFragment.NavMode
import com.velvetro.ccframework.fragment.BaseCcFragment
import com.velvetro.ccframework.renbetor.data.content.SCPAMTitle
import com.velvetro.ccframework.renbetor.data.content.SCTitle
import com.velvetro.ccframework.renbetor.scapi.response.Title
import kotlinx.coroutines.launch

class TopicListFragment : BaseCcFragment() {

    /**
     * Taken from the host in onCreateView and null until then. It receives recent searches and
     * opened special topics, supplies the age group for analytics and supplies the gender filter
     * in buildBodyList.
     */
    private var filterState: SymptomEncounter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(LayoutIds.topicList, container, false)
        val recyclerView: RecyclerView = view.findViewById(ResIds.recyclerView)
        // With no host the bare view is returned, so adapter and filterState stay null and taps do
        // nothing.
        val host = ccHost ?: return view
        filterState = host.getEncounter()

        val topicsAdapter = SymptomRowAdapter(host) { notifyRowSelected(host, it) }
        // Stored so notifyRowSelected can map a tapped item back to its index and view type.
        adapter = topicsAdapter

        val age = host.getEncounter().age
        // Age falls into three bands: below the small limit, from the small limit up to but
        // excluding the medium limit, and the rest. For example, with limits 2 and 12, an age of 5
        // takes the middle branch and an age of 12 takes the last one.
        if (age < ConfigValues.getSmallLimit()) {
            // In body-area mode the adapter builds its rows from a title set. Otherwise rows is
            // shown as given.
            if (displayMode == DISPLAY_BODY_AREA) {
                topicsAdapter.populateRows(rows, title, filterState, allTitles.toMutableList())
            } else {
                topicsAdapter.setItems(rows)
            }
        } else if (age in ConfigValues.getSmallLimit()..<ConfigValues.getMediumLimit()) {
            if (displayMode == DISPLAY_BODY_AREA) {
                // Only non-pediatric hosts merge in extraTitles. Each extra title is checked
                // against allTitles, not the growing list, so allTitles [A, B] with extras [B, C]
                // gives [A, B, C].
                if (!host.isPediatric()) {
                    // Add the extra titles whose text is not already among all titles
                    val newAllTitles = mutableListOf<Title>()
                    newAllTitles.addAll(allTitles)
                    extraTitles.forEach { title ->
                        val hasTitle: Title? = allTitles.find {
                            it.title == title.title
                        }
                        if (hasTitle == null) {
                            newAllTitles.add(title)
                        }
                    }

                    topicsAdapter.populateRows(rows, title, filterState, newAllTitles)

                } else {
                    topicsAdapter.populateRows(rows, title, filterState, allTitles.toMutableList())
                }
            } else {
                topicsAdapter.setItems(rows)
            }
        } else {
            if (displayMode == DISPLAY_BODY_AREA) {
                // From the medium limit up, the body-area list uses only extraTitles.
                topicsAdapter.populateRows(rows, title, filterState, extraTitles.toMutableList())
            } else {
                topicsAdapter.setItems(rows)
            }
        }

        recyclerView.adapter = topicsAdapter
        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        return view
    }

    private fun notifyRowSelected(host: CCHostActivity, listItem: ListItem) {
        val index = adapter?.indexOfItem(listItem)
        val isTitle = if (index != null) {
            // Only view type 1 counts as a selectable title. Other row types, or an item not
            // found, are ignored.
            adapter?.getItemViewType(index) == 1
        } else {
            false
        }
        if (isTitle) {
            if (displayMode != DISPLAY_BODY_AREA) {
                // SPECIALTOPIC-PAM
                val row = adapter?.getItem(index!!)
                // The row value is cast to SCPAMTitle. A missing id falls back to "0" for the
                // lookup.
                val theTitle = row?.value as SCPAMTitle?
                val loadingDialog: ProgressDialog? =
                    context?.let { host.createLoadingDialog(it) }
                // The coroutine is bound to the view's lifecycle, so it is cancelled if the view
                // is destroyed before the load finishes.
                viewLifecycleOwner.lifecycleScope.launch {
                    val thePamTopic = host.getLocaleHelper()?.getPAMTopicAsync(theTitle?.id ?: "0")

                    loadingDialog?.dismiss() // Dismiss it when async job completes.
                    val sfragment = ACShowViewAction(host)
                    sfragment.template = "specialtopic"
                    sfragment.title = thePamTopic?.title
                    val specialTopicFragment = SpecialTopicFragment().also {
                        it.setPageTitle(thePamTopic?.id)
                        it.setSubtitle("specialtopic-pam")
                        it.setAnalyticsScreen(host.getString(StringIds.analyticsScreenPamTopic))
                        it.showViewAction = sfragment
                    }

                    // Logged after the load. It sends empty strings if no topic came back.
                    firebaseEvent(
                        "view_parent_advice",
                        "title" to thePamTopic?.title.orEmpty(),
                        "id" to thePamTopic?.id.orEmpty()
                    )
                    host.navigateTo(specialTopicFragment, NavAnimations(NavMode.PUSH))
                }


            } else { // BODY AREA

                // Rows after the adapter's last body-area index push a filtered list for the
                // tapped label. Earlier rows hold a Title that is converted to SCTitle, and
                // nothing happens if the conversion yields null.
                if (index!! > adapter?.lastBodyAreaIndex!!) {
                    notifyBodyAreaSelected(adapter?.getItem(index)?.label ?: "")
                } else {
                    val value = adapter!!.getItem(index)?.value
                    val localeConverter = host.getLocaleHelper()
                    val scTitle = localeConverter?.toSCTitle(value as Title)
                    if (scTitle != null) {
                        topicSelected(scTitle)
                    }
                }
            }
        }
    }

    private fun notifyBodyAreaSelected(title: String?) {
        if (title != null) {

            // The area is recorded as a recent search before the child list is pushed.
            filterState?.addRecentSearch(title)
            val host = ccHost
            if (host != null) {
                val fragment = buildBodyList(host, title)
                host.navigateTo(fragment, NavAnimations(NavMode.PUSH))
            }
        } else {
            Log.e("ACTopicListFrag", "bodyAreaSelected($title) : bodyArea was null")
        }
    }

    private fun topicSelected(topic: SCTitle) {
        // The event is logged before the host check, so it is sent even when there is no host to
        // navigate with.
        firebaseEvent(
            "select_care_guide",
            "age_group" to filterState?.ageGroupValue.orEmpty(),
            "title" to topic.title.orEmpty(),
            "id" to topic.id.orEmpty()
        )

        val host = ccHost ?: return

        val loadingDialog: ProgressDialog? =
            context?.let { host.createLoadingDialog(it) }

        // A regular topic loads via getTopic and opens a ProblemFragment. A special topic loads
        // via getSpecialTopic and opens a SpecialTopicFragment.
        if (!topic.isSpecialtopic) {
            viewLifecycleOwner.lifecycleScope.launch {
                val symptomTopic = host.getLocaleHelper()?.getTopic(topic.id ?: "0")

                loadingDialog?.dismiss() // Dismiss it when async job completes.
                val problemFragment = ProblemFragment()
                // If the load returns null, the ProblemFragment is still pushed, just without a
                // topic.
                symptomTopic?.let { problemFragment.setTopic(it) }
                host.navigateTo(problemFragment, NavAnimations(NavMode.PUSH))

            }
        } else {
            // SPECIALTOPIC
            viewLifecycleOwner.lifecycleScope.launch {
                val specialtopic = host.getLocaleHelper()?.getSpecialTopic(topic.id ?: "0")
                loadingDialog?.dismiss() // Dismiss it when async job completes.
                // The topic is added to the encounter even if the load returned null, using empty
                // id and title.
                filterState?.addTopic(Topic(specialtopic?.id ?: "",
                                                    specialtopic?.title ?: "", "specialtopic"))

                val sfragment = ACShowViewAction(host)
                sfragment.template = "specialtopic"
                sfragment.title = specialtopic?.title
                val specialTopicFragment = SpecialTopicFragment().also {
                    it.setPageTitle(specialtopic?.id)
                    it.setSubtitle("specialtopic-st")
                    it.setVisibilityTiming(false, false)
                    it.setAnalyticsScreen(host.getString(StringIds.analyticsScreenSpecialTopic))
                    it.showViewAction = sfragment
                }

                host.navigateTo(specialTopicFragment, NavAnimations(NavMode.PUSH))

            }
        }

    }

    /**
     * The child shares this fragment's title lists, switches to body-area mode and uses the area
     * name as its title. Its rows are pre-filtered here.
     */
    private fun buildBodyList(host: CCHostActivity, bodyArea: String): TopicListFragment {

        val lastChildFragment = TopicListFragment()
        lastChildFragment.displayMode = DISPLAY_BODY_AREA
        lastChildFragment.title = bodyArea
        lastChildFragment.allTitles = allTitles
        lastChildFragment.extraTitles = extraTitles

        val age = filterState?.ageGroup ?: SymptomEncounter.AgeGroup.ADULT
        // With no encounter the gender filter defaults to "Any".
        val genderLabel = filterState?.genderLabel ?: "Any"

        // Non-pediatric hosts append all extraTitles, without the text check used in onCreateView.
        var concerns = allTitles.toMutableList()
        if (!host.isPediatric()) {
            concerns.addAll(extraTitles)
        }

        // Falls back to an empty row list when the host has no locale helper.
        lastChildFragment.rows = host.getLocaleHelper()?.filterTitleRows(concerns, bodyArea, genderLabel)
            ?: listOf()

        return lastChildFragment
    }

    /**
     * Only equality with DISPLAY_BODY_AREA is tested. Any other value, including the default 0,
     * selects the plain list with PAM taps.
     */
    var displayMode: Int = 0
    /**
     * Set only inside this class, in onCreateView, and read when a row is tapped.
     */
    protected var adapter: SymptomRowAdapter? = null
        private set

    /**
     * Shown directly outside body-area mode, and passed to populateRows in it.
     */
    var rows: List<ListItem> = listOf()
    var allTitles: List<Title> = listOf()
    var extraTitles: List<Title> = listOf()

    companion object {
        // Marker value for displayMode. The code only compares against it.
        private const val DISPLAY_BODY_AREA = 5000
    }

}
