/*
 * Shows a paged list of contacts in a RecyclerView, fed by a ContactViewModel scoped to ccHost.
 * onCreateView inflates the layout, attaches a ContactAdapter, then observes the model's contacts,
 * downloadCount and loading values and passes each change to the adapter through a post on the
 * recycler. Scrolling to the last row asks the model for the next page. Tapping a row requests
 * that contact, logs an analytics event and pushes the CFContact view.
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
import app.directory.ContactAdapter
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.fragment.BaseCcFragment
import cyvotec.ContactViewModel

class CFContactResultsFragment : BaseCcFragment() {

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedState: Bundle?
  ): View {
    super.onCreateView(inflater, container, savedState)

    val recyclerLayoutManager = LinearLayoutManager(ccHost)

    val rootView = inflater.inflate(LayoutIds.contactResults, container, false)
    val contactRecycler = rootView.findViewById<RecyclerView>(ResIds.recyclerView)

    // If the recycler is missing or ccHost is null, the inflated view is returned with no adapter,
    // observers or listeners attached.
    if (contactRecycler != null) {
      contactRecycler.layoutManager = recyclerLayoutManager
      contactRecycler.itemAnimator = DefaultItemAnimator()

      val ccHost = ccHost

      if (ccHost != null) {
        title = ccHost.getString(StringIds.providers)

        val contactAdapter = ContactAdapter(ccHost)

        // When there are no arguments or the key is absent, the adapter keeps its own current
        // setting.
        contactAdapter.setShowDistance(
          arguments?.getBoolean(KEY_SHOW_SUBTITLE) ?: contactAdapter.isShowDistance())

        contactRecycler.adapter = contactAdapter

        // Scoping the model to ccHost rather than this fragment lets it outlive this view and be
        // shared with anything else that uses the same owner.
        val contactModel = ViewModelProvider(ccHost
        )[ContactViewModel::class.java]

        contactModel.contacts.observe(
          viewLifecycleOwner
        ) {
          // The update is queued on the recycler, so it runs after the observer returns rather
          // than during the current layout or scroll.
          contactRecycler.post {
            contactAdapter.setContacts(it)
          }
        }

        contactModel.downloadCount.observe(
          viewLifecycleOwner
        ) {
          contactRecycler.post {
            // Only downloadCount changes trigger this. Count and loading are read when the posted
            // block runs, and missing values fall back to 0, 0 and true.
            contactAdapter.updateCounts(
              contactModel.downloadCount.value ?: 0,
              contactModel.count.value ?: 0,
              contactModel.loading.value ?: true
            )
          }
        }

        // Loads the next page once the end of the list is visible
        contactRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
           override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
             super.onScrolled(recyclerView, dx, dy)
             val lastVisibleItemPosition: Int = recyclerLayoutManager.findLastVisibleItemPosition()
             val totalItemCount: Int = recyclerLayoutManager.itemCount

               // Example: with 20 rows, the check passes once index 19 is visible (19 >= 19). It
               // passes again on every later onScrolled call while that row stays on screen.
               if (lastVisibleItemPosition >= totalItemCount - 1) {
                 contactModel.getNextPage()
               }
             }
           }
        )

        val progress = rootView.findViewById<ProgressBar>(ResIds.progressBar)

        contactModel.loading.observe(
          viewLifecycleOwner
        ) {
          // A null loading value counts as not loading and hides the bar.
          if (contactModel.loading.value == true) {
            progress?.visibility = View.VISIBLE
          } else {
            progress?.visibility = View.GONE
          }
          contactRecycler.post {
            contactAdapter.setSearching(it)
            // A null zip is passed on as an empty string.
            contactAdapter.setZip(contactModel.zip.value ?: "")
          }
        }

        val listener = object : ClickItemTouchListener.OnItemClickListener {
          override fun onItemClick(view: View, position: Int) {
            // The tap position indexes the adapter's current contact list.
            val contact = contactAdapter.getContact(position)
            contactModel.getIndividual(contact.id)
            val params = Bundle()
            params.putString(ccHost.resources.getString(StringIds.eventParamKey), ccHost.getString(StringIds.eventParamValue))
            params.putString(ccHost.resources.getString(StringIds.eventParamTitle), contact.title)
            ccHost.logAnalyticsEvent(ccHost.resources.getString(StringIds.eventContactViewed), params)
            val action = ACShowViewAction(ccHost)
            action.view = "CFContact"
            action.mode = "push"
            action.execute()
          }
        }

        contactRecycler.addOnItemTouchListener(object: ClickItemTouchListener(
          ccHost, listener) {})
      }
    }

    return rootView
  }

  override fun onStart() {
    super.onStart()
    // Both ccHost reads are null-safe, so nothing is reported when there is no host.
    ccHost?.setCurrentScreen(ccHost?.getString(StringIds.contactResultsScreen))
  }

  companion object {
    const val TAG = "CFContactResultsFrag"
    const val VIEW_NAME = "CFContactResults"
    /**
     * Argument key read in onCreateView to set whether the adapter shows distance.
     */
    const val KEY_SHOW_SUBTITLE = "ShowSubtitle"
  }

}
