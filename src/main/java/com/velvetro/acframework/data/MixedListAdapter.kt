/*
 * Feeds a ListView with a mix of section headers and switch rows held in items. String entries are
 * headers of view type 0 that cannot be clicked, and ToggleSetting entries are switch rows of type
 * 1. Rows are inflated by type or recycled, and a tap on a switch writes its new state back into
 * the matching ToggleSetting through setSwitchState, keyed by the switch's tag.
 */
package com.velvetro.acframework.data

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Switch
import android.widget.TextView
import app.host.HostActivity
import com.velvetro.acframework.R

open class MixedListAdapter(private val inflater: LayoutInflater, private val acHost: HostActivity) : BaseAdapter() {
    val items: MutableList<Any> = mutableListOf()

    fun getOrCreateView(position: Int, convertView: View?): View? {
        val viewType = getItemViewType(position)
        return if (convertView == null) {
            if (viewType == 0) {
                inflater.inflate(R.layout.list_header, null)
            } else {
                inflater.inflate(R.layout.list_switch_item, null)
            }
        } else convertView
    }

    /**
     * Sets enabled on every ToggleSetting whose key matches, so duplicates all change; nothing is
     * redrawn here.
     */
    fun setSwitchState(key: String, value: Boolean) {
        items.forEach {item ->
            if (item is ToggleSetting) {
                if (item.key == key) {
                    item.enabled = value
                }
            }
        }
    }

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): Any = items[position]
    override fun getItemId(position: Int): Long {
        val item = items[position]
        if (item is String) {
            return item.hashCode().toLong()
        } else if (item is ToggleSetting) {
            // The key must parse as a number, otherwise toLong throws NumberFormatException. Items
            // of any other type all share id 0.
            return item.key.toLong()
        }
        return 0
    }
    /**
     * getItemViewType returns only 0 or 1, and both must stay below this count for ListView
     * recycling.
     */
    override fun getViewTypeCount(): Int = 2
    override fun getItemViewType(position: Int): Int = if (items[position] is String) 0 else 1
    override fun isEnabled(position: Int): Boolean =
        if (getItemViewType(position) == 0) false else super.isEnabled(position)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var view = convertView
        view = view ?: getOrCreateView(position, view)

        if (view != null) {
            val item = getItem(position)

            if (item is String) {
                val messageLabel = view.findViewById<TextView>(R.id.title)
                messageLabel.text = item
            } else if (item is ToggleSetting) {
                val toggle = view.findViewById<Switch>(R.id.toggle)
                toggle.isChecked = item.enabled
                toggle.text = item.title
                toggle.tag = item.key
                view.tag = item.key
                // The listener is replaced on every bind and reads the key from the tag, so a
                // recycled switch updates the item it now shows.
                toggle.setOnClickListener { cb ->
                    if (cb is Switch) {
                        val key = cb.tag as? String
                        setSwitchState(key ?: "", cb.isChecked)
                    }
                }
            }
        }
        return view
    }

    companion object {
    }
}
