/*
 * Base list adapter over ACActionElement items; subclasses supply the views, using the inflater
 * and selected position held here. Passing a new list through setElements refreshes the attached
 * list view.
 */
package com.velvetro.acframework.data

import android.view.LayoutInflater
import android.widget.BaseAdapter

abstract class ElementAdapter(private val inflater: LayoutInflater) : BaseAdapter() {

    private var elements: List<ACActionElement>? = null
    /**
     * -1 means no selection; changing it does not notify the view, so a refresh is left to the
     * caller.
     */
    private var selectedPosition = -1

    fun getInflater(): LayoutInflater {
        return inflater
    }

    fun setSelectedPosition(position: Int) {
        this.selectedPosition = position
    }

    override fun getCount(): Int {
        return if (elements != null) elements!!.size else 0
    }

    override fun getItem(position: Int): Any? {
        // With a list set, an out-of-range position throws from List.get.
        return if (elements != null) elements!![position] else null
    }

    // Item id is the hash of the element's layout title
    override fun getItemId(position: Int): Long {
        // Elements with equal titles share an id, and a missing title gives 0.
        return elements?.get(position)?.layout?.title?.hashCode()?.toLong() ?: 0L
    }

    fun getElement(position: Int): ACActionElement? {
        return if (elements != null) elements!![position] else null
    }

    fun setElements(elements: List<ACActionElement>?) {
        this.elements = elements
        // Tells the attached view to rebind against the new list or null.
        notifyDataSetChanged()
    }
}
