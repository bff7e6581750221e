/*
 * Shows a table of dosage rows for either the adult or the child age group, using row data from
 * the host's locale helper. onCreateView builds the list and its IconRowAdapter, then fills the
 * adapter in two ways: by observing the row source for the current group and by fetching the rows
 * once in a coroutine. Either path may dismiss the shared loading dialog first. Tapping a row
 * looks up its full dosage record, logs an analytics event and pushes a special-topic screen.
 * Assigning adultAgeGroup later moves the observer to the other group's source, and onStart logs a
 * screen view for the current group.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.BaseFragment
import com.velvetro.ccframework.fragment.BaseCcFragment
import com.velvetro.ccframework.renbetor.data.content.SCDosage
import app.nav.NavAnimations
import kotlinx.coroutines.launch
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import app.adapter.ListItem
import app.symptoms.IconRowAdapter
import app.miteren.SpecialTopicFragment

class DosageTableFragment : BaseCcFragment() {
    var adapter: IconRowAdapter? = null
        private set

    var adultAgeGroup = true
        set(value) {
            field = value
            val dialog: ProgressDialog? = context?.let { ccHost?.createLoadingDialog(it) }
            // Both sources are unsubscribed before one is observed again, so only the selected
            // group's rows reach the adapter. Repeated switches do not stack up observers.
            ccHost?.getLocaleHelper()?.adultDosageRowsAsync?.removeObservers(viewLifecycleOwner)
            ccHost?.getLocaleHelper()?.pedDosageRowsAsync?.removeObservers(viewLifecycleOwner)
            if (value) {
                // On each emission the adult path runs onDosagesUpdated and the child path runs
                // onDosagesRefreshed. Both methods dismiss the dialog and replace the adapter's
                // items in the same way.
                ccHost?.getLocaleHelper()?.adultDosageRowsAsync?.observe(viewLifecycleOwner) { rows -> onDosagesUpdated(dialog, rows) }
            } else {
                ccHost?.getLocaleHelper()?.pedDosageRowsAsync?.observe(viewLifecycleOwner) { rows -> onDosagesRefreshed(dialog, rows) }
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view: View = inflater.inflate(LayoutIds.dosageTableLayout, container, false)
        val recyclerView: RecyclerView = view.findViewById(ResIds.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        // Without a host, the inflated layout is returned with no adapter, no observer and no
        // title.
        ccHost?.let { host ->
            adapter = IconRowAdapter(inflater, host) { listItem ->
                val loadingDialog: ProgressDialog? = context?.let { host.createLoadingDialog(it) }
                viewLifecycleOwner.lifecycleScope.launch {
                    // The numeric row id is turned into a string, for example 42 becomes "42". The
                    // dialog is dismissed after the lookup whether or not a record was found.
                    val special: SCDosage? = host.getLocaleHelper()?.getDosage("" + listItem.id)
                    loadingDialog?.dismiss()
                    if (special != null) {
                        // The age group is read when the row is tapped, so the analytics labels
                        // follow any switch made after the adapter was built.
                        val ageGroupEventName: String =
                            if (adultAgeGroup) host.getString(StringIds.ageGroupAdult)
                            else host.getString(StringIds.ageGroupChild)
                        val eventFrom: String =
                            if (adultAgeGroup) host.getString(StringIds.fromAdult)
                            else host.getString(StringIds.fromChild)
                        firebaseEvent("view_dosage_table",
                                "age_group" to ageGroupEventName,
                                "title" to special.title.orEmpty(),
                                "id" to special.id.orEmpty(),
                                "from" to eventFrom)
                        // Inside apply, this is the new ACShowViewAction, so the same object is
                        // handed to the topic fragment below.
                        ACShowViewAction(host).apply {
                            template = "specialtopic"
                            title = special.shortTitle
                            val topicFragment = SpecialTopicFragment()
                            topicFragment.setPageTitle(special.id)
                            // set analytics sub title
                            topicFragment.setSubtitle("specialtopic-d")
                            // analytics screen title
                            topicFragment.setAnalyticsScreen(host.getString(StringIds.screenDosageTable))
                            topicFragment.showViewAction = this
                            host.navigateTo(topicFragment, NavAnimations(BaseFragment.NavMode.PUSH))
                        }
                    } else {
                        Log.e("CCFragDosageTableList", "onCreateView no dosage found for: " + listItem.id)
                    }
                }
            }
            // This one dialog is shared by the observer callback and the coroutine below, and
            // whichever delivers rows first dismisses it.
            val dialog = context?.let { host.createLoadingDialog(it) }
            if (adultAgeGroup) {
                host.getLocaleHelper()?.adultDosageRowsAsync?.observe(viewLifecycleOwner) { rows ->
                    onAdultDosagesLoaded(recyclerView, dialog, host, rows)
                }
            } else {
                host.getLocaleHelper()?.pedDosageRowsAsync?.observe(viewLifecycleOwner) { rows ->
                    onChildDosagesLoaded(recyclerView, dialog, host, rows)
                }
            }
            // getDosageRows takes the opposite of adultAgeGroup, so the adult table passes false
            // and the child table passes true. The adapter is attached even when no rows come
            // back.
            viewLifecycleOwner.lifecycleScope.launch {
                host.getLocaleHelper()?.getDosageRows(!adultAgeGroup)?.let { rows ->
                    adapter?.setItems(rows)
                }
                recyclerView.adapter = adapter
                dialog?.dismiss()
                // The title is set only after the one-off load finishes. Until then the screen has
                // no title from this fragment.
                title = (if (adultAgeGroup) host.getString(StringIds.adultDosageTitle) else host.getString(StringIds.childDosageTitle))
            }
        }
        return view
    }

    /**
     * Called by the adult observer. It attaches the adapter on the first delivery, which may come
     * before the coroutine above finishes.
     */
    private fun onAdultDosagesLoaded(recyclerView: RecyclerView?, dialog: ProgressDialog?, host: CCHostActivity, rows: List<ListItem?>) {
        adapter?.setItems(rows)
        recyclerView?.adapter = adapter
        dialog?.dismiss()
        host.getString(StringIds.adultDosageTitle)
    }

    private fun onChildDosagesLoaded(recyclerView: RecyclerView?, dialog: ProgressDialog?, host: CCHostActivity, rows: List<ListItem?>) {
        adapter?.setItems(rows)
        recyclerView?.adapter = adapter
        dialog?.dismiss()
        host.getString(StringIds.childDosageTitle)
    }

    /**
     * Runs after a group switch, when the recycler already holds the adapter. Only the items
     * change, and the whole list is redrawn.
     */
    private fun onDosagesUpdated(dialog: ProgressDialog?, rows: List<ListItem?>) {
        dialog?.dismiss()
        adapter?.setItems(rows)
        adapter?.notifyDataSetChanged()
    }

    private fun onDosagesRefreshed(dialog: ProgressDialog?, rows: List<ListItem?>) {
        dialog?.dismiss()
        adapter?.setItems(rows)
        adapter?.notifyDataSetChanged()
    }

    /**
     * The screen name follows the group in effect when the fragment starts, so it is null if no
     * host is attached.
     */
    override fun onStart() {
        super.onStart()
        val screenName: String? =
            if (adultAgeGroup) ccHost?.getString(StringIds.screenAdultDosageTable)
            else ccHost?.getString(StringIds.screenChildDosageTable)
        firebaseScreenView(screenName)
    }

    companion object
}
