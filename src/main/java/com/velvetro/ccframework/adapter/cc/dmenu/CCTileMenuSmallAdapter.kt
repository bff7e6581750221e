/*
 * Feeds a RecyclerView with small icon tiles, one for each element in the menu's second section,
 * and reports taps through the onItemClicked callback. The element list is set once in init.
 * onCreateViewHolder inflates the grid item layout and connects the holder's click to an element
 * lookup by position at tap time. onBindViewHolder sets only the icon glyph, typeface and optional
 * colour. The host activity's inflater is kept, and its context is cast back to CCHostActivity to
 * resolve glyphs.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOElement
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOMenu

class CCTileMenuSmallAdapter(
    menu: DALVEZOMenu,
    ccHost: CCHostActivity,
    private val onItemClicked: (DALVEZOElement) -> Unit
) : RecyclerView.Adapter<CCTileMenuSmallAdapter.CCTileSmallViewHolder>() {
    companion object {
        private const val TAG = "CCTileMenuSmallAdapter"
    }

    private var mElements: List<DALVEZOElement>
    private val inflater: LayoutInflater

    init {
        // small tiles come from the menu's second section
        mElements = try {
            // get(1) picks the second section. An out-of-range index throws, and the catch below
            // turns that into an empty adapter. A null sections value or null elements also gives
            // an empty list, with no exception.
            menu.sections?.get(1)?.elements ?: emptyList()
        }catch (e: Exception) {
            e.printStackTrace()
            arrayListOf()
        }

        inflater = ccHost.layoutInflater
    }

    /**
     * No bounds check is made, so position must be in 0 until getItemCount(), or the list throws.
     */
    fun getElement(position: Int)  : DALVEZOElement{
        return mElements[position]
    }

    override fun getItemCount(): Int {
        return mElements.size
    }
    override fun onBindViewHolder(holder: CCTileSmallViewHolder, position: Int) {
        val icon = mElements[position].icon
        // Both name and font_name are needed. If either is null, this bind changes nothing on the
        // holder.
        if (icon?.name != null && icon.font_name != null) {
            holder.iconView.text = (inflater.context as CCHostActivity).getIconGlyph(icon.getIconset(), icon.name!!)
            holder.iconView.typeface = icon.getTypeface((inflater.context))

            if (icon.color != null) {
                // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException on other strings.
                holder.iconView.setTextColor(Color.parseColor(icon.color))
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CCTileSmallViewHolder {
        val view = inflater.inflate(LayoutIds.gridItem, parent, false)
        // The lambda reads mElements when the tap happens, using the position the holder passes,
        // so the element matches the row as it is currently laid out.
        return CCTileSmallViewHolder(view) {
            onItemClicked(mElements[it])
        }
    }

    /**
     * Holds the icon TextView of one tile and turns a tap into the holder's current adapter
     * position.
     */
    class CCTileSmallViewHolder(itemView: android.view.View, onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val iconView: TextView
        init {
            iconView = itemView.findViewById(ResIds.gridItemIconText)
            // adapterPosition can be NO_POSITION (-1) during layout changes; such clicks are ignored.
            itemView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) onItemClicked(adapterPosition) }
        }
    }
}
