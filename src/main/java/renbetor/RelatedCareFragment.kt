/*
 * Shows the related-care screen for a topic passed in through setTopic, which must be called
 * before the view is created. onCreateView sets the title and icons, and lists the topic's
 * alternate topics as rows, each row carrying its alternate as payload. It also wires a browse
 * action that returns to the symptom browser and a close action that reorders the back stack.
 * Tapping a row logs an analytics event, loads the full alternate topic in a coroutine behind a
 * loading dialog, and pushes a ProblemFragment.
 */
package renbetor

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.fragment.BaseFragment
import com.velvetro.ccframework.fragment.BaseCcFragment
import com.velvetro.ccframework.renbetor.data.content.SCTopic
import com.velvetro.ccframework.renbetor.data.content.SCTopic_AltTopic_Alternate
import app.nav.NavAnimations
import kotlinx.coroutines.launch
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import app.adapter.ListItem
import app.symptoms.IconRowAdapter
import app.renbetor.encounter.SymptomEncounter

class RelatedCareFragment : BaseCcFragment() {
    /**
     * If this is still null when the view is created, the layout is shown with no title, no list
     * and no click handlers.
     */
    private var topic: SCTopic? = null
    /**
     * Captured when the view is created and read only for the age group in analytics events.
     */
    private var profile: SymptomEncounter? = null
    private var adapter: IconRowAdapter? = null

    fun setTopic(topic: SCTopic?) {
        this.topic = topic
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view: View = inflater.inflate(LayoutIds.relatedCareLayout, container, false)
        ccHost?.let { host: CCHostActivity ->
            topic?.let { topic ->
                profile = host.getEncounter()
                title = topic.title ?: ""
                val alternateTopicsLayout: LinearLayout = view.findViewById(ResIds.alternateTopicsLayout)
                val actionBrowse: LinearLayout = view.findViewById(ResIds.browseAction)
                val actionClose: LinearLayout = view.findViewById(ResIds.closeAction)
                val stateIcon: TextView = view.findViewById(ResIds.browseIcon)
                // Both action icons are set from icon fonts by glyph lookup, and the typeface may
                // be null if the host has no icon fonts.
                stateIcon.typeface = host.iconTypefaces?.getTypeface("ionicons")
                stateIcon.text = host.getIconGlyph(2001, "ion-md-arrow-dropleft-circle")
                val iconBut: TextView = view.findViewById(ResIds.closeIcon)
                iconBut.typeface = host.iconTypefaces?.getTypeface("fontawesome")
                iconBut.text = host.getIconGlyph(2000, "fa-th")
                val recyclerView: RecyclerView = view.findViewById(ResIds.recyclerView)
                recyclerView.layoutManager = LinearLayoutManager(context)
                val alts: List<SCTopic_AltTopic_Alternate>? = topic.altTopic?.altTopics
                // The alternates section is made visible only when there is at least one
                // alternate. Otherwise it keeps the visibility set in the layout.
                if (alts != null && alts.size > 0) {
                    val rows: MutableList<ListItem> = ArrayList()
                    // Rows whose payload is not an alternate are ignored on click.
                    adapter = IconRowAdapter(inflater, host) { listItem ->
                        (listItem.payload as? SCTopic_AltTopic_Alternate)?.let { alternate ->
                            openAlternateTopic(alternate)
                        }
                    }
                    val alternateCount: Int = alts.size
                    for (i in 0 until alternateCount) {
                        val alternate: SCTopic_AltTopic_Alternate = alts[i]
                        // A missing id becomes "0" and then 0. A non-numeric id such as "abc"
                        // throws NumberFormatException, which is caught and leaves 0, so several
                        // rows can share id 0.
                        var id = 0
                        try {
                            id = (alternate.id ?: "0").toInt()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        val listItem = ListItem(alternate.title ?: "", id)
                        // The whole alternate is stored as payload, so a click uses its original
                        // string id rather than the parsed number.
                        listItem.setPayload(alternate)
                        rows.add(listItem)
                    }
                    /* update list */
                    adapter?.setItems(rows)
                    recyclerView.adapter = adapter
                    alternateTopicsLayout.visibility = View.VISIBLE
                }
                actionBrowse.setOnClickListener { clicked -> onBrowseClicked(host, clicked) }
                actionClose.setOnClickListener { clicked -> onCloseClicked(host, clicked) }
            }
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        val host: CCHostActivity? = ccHost
        firebaseScreenView(host?.getString(StringIds.screenRelatedCare))
    }

    /**
     * Button actions.
     */
    private fun onBrowseClicked(host: CCHostActivity, view: View) {
        // Returns to the back-stack entry named "CCFragSymptomBrowser".
        host.popBackStackTo("CCFragSymptomBrowser")
    }

    private fun onCloseClicked(host: CCHostActivity, view: View) {
        host.reorderBackStack()
    }

    /**
     * The event is logged before the topic is loaded, so it is recorded even if the lookup finds
     * nothing.
     */
    private fun openAlternateTopic(alt: SCTopic_AltTopic_Alternate) {
        firebaseEvent("select_related_care_guide",
                "age_group" to profile?.ageGroupValue.orEmpty(),
                "from_title" to topic?.title.orEmpty(),
                "from_id" to topic?.id.orEmpty(),
                "to_title" to alt.title.orEmpty(),
                "to_id" to alt.id.orEmpty())
        // show dialog
        val dialog: ProgressDialog? = context?.let { ccHost?.createLoadingDialog(it) }
        viewLifecycleOwner.lifecycleScope.launch {
            // A null alternate id is looked up as "0".
            val alternateTopic: SCTopic? = ccHost?.getLocaleHelper()?.getTopic(alt.id ?: "0")
            // remove loading dialog
            dialog?.dismiss()
            // start new problem screen
            val leafFragment = ProblemFragment()
            // If no topic is found, the ProblemFragment is still pushed, just without a topic.
            if (alternateTopic != null) {
                leafFragment.setTopic(alternateTopic)
            }
            ccHost?.navigateTo(leafFragment, NavAnimations(BaseFragment.NavMode.PUSH))
        }
    }
}
