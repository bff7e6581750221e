/*
 * Shows the favorites list and opens a contact when a row is tapped. onCreateView inflates the
 * layout and gives the list a vertical linear layout and default animations. It then sets the
 * title, clears the selection in the activity-scoped ContactViewModel, and attaches a StubAdapter
 * and a click listener. A tap finds the stub at that position, asks the shared model to load that
 * contact, logs an analytics event and pushes the CFContact view. onStart reports the favorites
 * screen name to the host each time the fragment starts.
 */
package com.velvetro.cfframework.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.directory.ClickItemTouchListener
import app.directory.StubAdapter
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import cyvotec.ContactViewModel
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.fragment.BaseCcFragment

class CFFavoritesFragment : BaseCcFragment() {

    companion object {
        const val TAG = "CFFavoritesFragment"
        const val VIEW_NAME = "CFFavorites"
    }

    private var recyclerView: RecyclerView? = null
    var adapter: StubAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?): View {
        super.onCreateView(inflater, container, savedState)
        val v = inflater.inflate(LayoutIds.favoritesFragment, container, false)
        recyclerView = v.findViewById(ResIds.favoritesList)
        recyclerView?.layoutManager = LinearLayoutManager(ccHost)
        recyclerView?.itemAnimator = DefaultItemAnimator()

        // Everything below needs the host; with no host, the view is returned with only its layout
        // manager and animator set.
        ccHost?.let{ ccHost ->
            val title = ccHost.getString(StringIds.favorites)
            this@CFFavoritesFragment.title = title

            // Scoped to the host activity, so every fragment of that activity that requests
            // ContactViewModel gets this same instance and shares the selection cleared here.
            val model = ViewModelProvider(ccHost).get(ContactViewModel::class.java)
            model.clearSelected()

            ccHost?.let{
                adapter = StubAdapter(it)
                recyclerView?.adapter = adapter
            }

            recyclerView?.addOnItemTouchListener(object : ClickItemTouchListener(ccHost, object:
                ClickItemTouchListener.OnItemClickListener {
                // Loads the tapped contact, logs the view and opens the contact screen
                override fun onItemClick(v: View, pos: Int) {
                    val stub = adapter?.getStub(pos)
                    // A missing stub or id falls back to the string "0", giving contact id 0L.
                    val contactId = (stub?.id?:"0").toLong()
                    model.getIndividual(contactId)
                    val data = Bundle()
                    data.putString(ccHost.resources.getString(StringIds.analyticsParamSource), ccHost.getString(StringIds.analyticsSourceFavorites))
                    data.putString(ccHost.resources.getString(StringIds.analyticsParamTitle), stub?.title)
                    ccHost.logAnalyticsEvent(ccHost.resources.getString(StringIds.analyticsEventContactViewed), data)
                    val action = ACShowViewAction(ccHost)
                    action.view = "CFContact"
                    action.mode = "push"
                    action.execute()
                }

            }){})
        }
        return v
    }

    override fun onStart() {
        super.onStart()
        ccHost?.setCurrentScreen(ccHost?.getString(StringIds.favoritesScreenName))
    }
}
