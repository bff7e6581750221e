/*
 * Shows a list of versions taken from the host's DalveZo object. Tapping a row that is not already
 * selected stores that row's status string in the host's "HostActivity" shared preferences and
 * recreates the host activity. If ccHost is null when the view is created, the layout is returned
 * with no adapter or title.
 */
package com.velvetro.ccframework.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.onboarding.ItemListAdapter
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import app.adapter.ListItem
import app.dalvezo.content.VersionItem

class ApiVersionFragment : BaseCcFragment() {
    private var adapter: ItemListAdapter? = null
    /**
     * Writes under the "DALVEZOVer" key with apply(), which saves in the background; if ccHost is
     * null, nothing is stored.
     */
    private fun  saveApiVersion(selectedVersion: String) {
        ccHost?.getSharedPreferences("HostActivity", 0)?.run {
            edit()?.run {
                putString("DALVEZOVer", selectedVersion)
                apply()
            }
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val v = inflater.inflate(LayoutIds.versions, container, false)
        val recyclerView: RecyclerView = v.findViewById(ResIds.versionList) as RecyclerView
        val host: CCHostActivity? = ccHost
        if (host != null) {
            val title: String = host.getString(StringIds.titleVersions)
            this.title = title

            // The row callback casts the item's data to VersionItem, so rows whose data is not a
            // VersionItem fail at the cast.
            adapter = ItemListAdapter(host) { item: ListItem ->
                run {
                    val version = item.data as VersionItem?
                    if (version != null && !version.isSelected()) {
                        saveApiVersion(version.version.status)
                        ccHost?.recreate()
                    }
                }
            }
            // Rows are handed to the adapter only when both getDalveZo() and its versionRows are
            // non-null; otherwise the list stays empty.
            host.getDalveZo()?.run {
                versionRows?.apply {
                    adapter?.setItems(this)
                }
            }
            recyclerView.adapter = adapter
            val manager = LinearLayoutManager(context)
            recyclerView.layoutManager = manager
        }
        return v
    }
}
