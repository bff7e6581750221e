/*
 * Shows a scrollable list of facilities from a FacilityViewModel taken from the host, so it holds
 * whatever search state another screen of the same host has already set. LiveData observers feed
 * the list, the loaded and total counts, the loading flag and the zip code into a FacilityAdapter,
 * and each update is posted to the RecyclerView's queue. Scrolling to the last row asks the view
 * model for the next page. Tapping a row asks it for that facility's details, logs an analytics
 * event and pushes the facility view. All wiring happens in onCreateView and needs ccHost to be
 * present.
 */
package com.velvetro.cfframework.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.directory.ClickItemTouchListener
import app.directory.ContactListAdapter
import app.directory.FacilityAdapter
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.fragment.BaseCcFragment
import cyvotec.FacilityViewModel

open class CFFacilityResultsFragment : BaseCcFragment() {

    companion object {
        private const val TAG = "CFFacilityResultsFrag"
        const val VIEW_NAME = "CFFacilityResults"

        /**
         * Argument key for the address flag; the distance flag is read under the literal key
         * "ShowSubtitle" instead.
         */
        const val KEY_SHOW_ADDRESS = "ShowAddress"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? { // Inflate the layout for this fragment
        // The view returned by the base class is ignored; this fragment inflates and returns its
        // own layout below.
        super.onCreateView(inflater, container, savedInstanceState)

        val layoutManager = LinearLayoutManager(ccHost)
        val rootView = inflater.inflate(LayoutIds.cf_facility_results, container, false)

        // setup the recyclerview
        val recyclerView = rootView.findViewById<RecyclerView>(ResIds.recycler_view)

        // Without the recycler view, or below without ccHost, the inflated layout is returned with
        // no adapter, observers or listeners attached.
        if (recyclerView != null) {
            recyclerView.layoutManager = layoutManager
            recyclerView.itemAnimator = DefaultItemAnimator()

            ccHost?.also { ccHost ->
                //set action bar title
                val s = ccHost.getString(StringIds.find_a_location)
                title = s

                val adapter = FacilityAdapter(ccHost)
                // Bundle.getBoolean returns false for a missing key, so the adapter's own default
                // is kept only when there are no arguments at all; arguments without the key turn
                // the address off.
                adapter.setShowAddress(arguments?.getBoolean(KEY_SHOW_ADDRESS) ?: adapter.isShowAddress())
                adapter.setShowDistance(arguments?.getBoolean("ShowSubtitle") ?: adapter.isShowDistance())

                recyclerView.adapter = adapter

                // The view model is scoped to the host rather than to this fragment, so every
                // fragment of that host that asks for FacilityViewModel gets the same instance and
                // the same results.
                val viewModel = ViewModelProvider(ccHost).get(FacilityViewModel::class.java)
                viewModel.getList().observe(viewLifecycleOwner) { facilities ->
                    recyclerView.post {
                        // Posting waits until the RecyclerView has left its current callback, so
                        // the adapter's data does not change in the middle of a layout or scroll
                        // pass.
                        adapter.setFacilities(facilities)
                    }
                }

                // internal state tracking
                viewModel.getMaxLoadedCount().observe(viewLifecycleOwner) {
                    // The observed value is ignored and all three values are read from the view
                    // model when the post runs; with no loading value yet, the adapter is told
                    // that loading is still true.
                    recyclerView.post {
                        adapter.updateCounts(
                            viewModel.getMaxLoadedCount().value ?: 0,
                            viewModel.getTotalCount().value ?: 0,
                            viewModel.getLoading().value ?: true
                        )
                    }
                }

                // pagination listener
                recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(
                        recyclerView: RecyclerView,
                        dx: Int,
                        dy: Int
                    ) {
                        super.onScrolled(recyclerView, dx, dy)
                        layoutManager.also {
                            // Fires when the last visible index reaches the last item: with 20
                            // items, index 19 >= 19 triggers it. With an empty list the position
                            // is RecyclerView.NO_POSITION (-1) and itemCount - 1 is also -1, so it
                            // fires as well. It fires on every scroll callback while the end is
                            // visible, so getNextPage can be called many times in a row.
                            if (it.findLastVisibleItemPosition().let{ index ->
                                    index >= it.itemCount - 1
                                }
                            ) {
                                viewModel.getNextPage()
                            }
                        }
                    }
                })
                // toggle the progress bar with the loading state
                val bar = rootView.findViewById<ProgressBar?>(ResIds.progress_loader)
                // The progress bar follows the loading flag at once. The adapter gets the flag,
                // the current zip code and fresh counts in a posted step, and here loading
                // defaults to false when it is unset.
                viewModel.getLoading().observe(viewLifecycleOwner, { newStageState: Boolean ->
                    if ( viewModel.getLoading().value == true) {
                        bar?.setVisibility(View.VISIBLE)
                    } else {
                        bar?.setVisibility(View.GONE)
                    }

                    recyclerView.post {
                        adapter.setSearching(newStageState)
                        adapter.setZip(viewModel.getZipCode().value ?: "")
                        // Passes maxLoadedCount as the loaded count and totalCount as the total,
                        // like the maxLoadedCount observer.
                        adapter.updateCounts(
                            viewModel.getMaxLoadedCount().value ?: 0,
                            viewModel.getTotalCount().value ?: 0,
                            viewModel.getLoading().value ?: false
                        )
                    }
                })

                // handle an item click
                val onItemClickListener = object: ClickItemTouchListener.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        // The position comes from the touch listener and indexes the adapter's
                        // current facility list.
                        adapter.getFacility(position)
                            .also { contact ->
                                val id = contact.id
                                // The distance text is formatted from the clicked contact and the
                                // current zip code, which is empty when none is set, and it is
                                // passed along with the id.
                                viewModel.getIndividual(id, ContactListAdapter.formatDistance(contact, ccHost, viewModel.getZipCode().value ?: ""))

                                // Every analytics key and value comes from string resources: the
                                // contact type is always the facility value and the name is the
                                // contact's title.
                                val bundle = Bundle()
                                bundle.putString(
                                    ccHost
                                        .resources
                                        .getString(StringIds.analytics_param_contact_type),
                                    ccHost.getString(StringIds.analytics_value_facility)
                                )
                                bundle.putString(
                                    ccHost
                                        .resources
                                        .getString(StringIds.analytics_param_contact_name), contact.title
                                )
                                ccHost.logAnalyticsEvent(
                                    ccHost
                                        .resources
                                        .getString(StringIds.analytics_event_contact_viewed), bundle
                                )

                                // Runs after getIndividual on the shared view model, so that call
                                // has already been made by the time the "CFFacility" view is
                                // pushed.
                                ACShowViewAction(ccHost)
                                    .also { viewAction ->
                                        viewAction.view = "CFFacility"
                                        viewAction.mode = "push"
                                        viewAction.execute()
                                    }
                            }
                    }
                }

                // Registers the click listener above through an anonymous ClickItemTouchListener
                // subclass built with the host.
                recyclerView.addOnItemTouchListener(
                    object : ClickItemTouchListener(
                        ccHost,
                        onItemClickListener
                    ) {}
                )
            }
        }

        return rootView
    }
}
