/*
 * Shows the rows of a DALVEZOMenu as a text list with three kinds of row, chosen from each row's
 * rowTag: header for "HL" or "HC", footer for "F", and element for anything else, including a null
 * row. Headers and footers share the menuHeaderRow layout and HeaderViewHolder. Elements use
 * menuElementRow, whose holder carries title, subtitle, icon and disclosure views. Binding reads
 * each row through getDynamicMenuRow, and a click passes objects[position] to onItemClicked. The
 * class is open, so subclasses may replace any of these steps.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelrolin.myach.R.color as AppColors
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOElement
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOMenu

open class CCListMenuAdapter(menu: DALVEZOMenu, ccHost: CCHostActivity, override val onItemClicked: (DynamicMenuRow) -> Unit)
    : CCSectionMenuAdapter(menu,ccHost, onItemClicked) {

    companion object {
        private val TAG: String = "CCListMenuAdapter"
    }
    override fun getItemPosition(item: DynamicMenuRow): Int {
        // Finds the row by equality in objects and returns -1 when it is absent.
        return objects.indexOf(item)
    }

    // View types: 0 = header row, 1 = element row, 2 = footer row
    override fun getItemViewType(position: Int): Int {
        // A null row has no rowTag, so the when falls through to its last branch and gets the
        // element type.
        val obj = getDynamicMenuRow(position)
        when(obj?.rowTag) {
            "HL", "HC" -> {
                return TYPE_HEADER
            }
            "F" -> {
                return TYPE_FOOTER
            }
            else -> {
                return TYPE_ELEMENT
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val obj = getDynamicMenuRow(position)

        when (holder.itemViewType) {
            TYPE_HEADER, TYPE_FOOTER -> {
                val vh = holder as HeaderViewHolder
                // A null row or a null rowTitle shows empty text, because TextView displays null
                // as an empty string.
                vh.title.text = obj?.rowTitle
            }
            TYPE_ELEMENT -> {
                val vh = holder as ElementViewHolder

                vh.title.text = obj?.rowTitle
                // Type 1 rows must be a DALVEZOElement or null, because any other non-null row makes
                // this cast throw ClassCastException.
                val element = obj as DALVEZOElement?
                if (element?.subtitle != null) {
                    // Subtitles are colour-coded by what the shown text contains, checked in
                    // order, so a subtitle with both "Closed" and "Wait Time" gets the closed
                    // colour.
                    vh.subtitleView.text = element.subtitle

                    if (vh.subtitleView.text.toString().contains("Closed")) {
                        // Closed rows log their title and subtitle at error level each time they
                        // are bound.
                        Log.e("CCListMenuAdapter", "" + "The title is " + element.title)
                        Log.e("CCListMenuAdapter", "" +"The subtitle is " + element.subtitle)
                        vh.subtitleView.setTextColor(ContextCompat.getColor(ccHost, AppColors.closedText))
                    } else if (vh.subtitleView.text.toString().contains("Wait Time")) {
                        vh.subtitleView.setTextColor(ContextCompat.getColor(ccHost, AppColors.waitTimeText))
                    } else {
                        // Every branch sets a colour, so a recycled holder never keeps the
                        // previous row's subtitle colour.
                        vh.subtitleView.setTextColor(ContextCompat.getColor(ccHost, AppColors.subtitleText))
                    }

                    vh.subtitleView.visibility = View.VISIBLE
                } else {
                    vh.subtitleView.visibility = View.GONE
                }


                // The icon is shown only when the icon, its name and its font_name are all
                // non-null; the host maps iconset and name to a glyph, which is drawn in the
                // icon's own typeface.
                if (element?.icon != null && (element.icon!!.name != null && element.icon!!.font_name != null)) {
                    vh.iconView.text = ccHost.getIconGlyph(element.icon!!.getIconset(), element.icon!!.name!!)
                    vh.iconView.typeface = element.icon!!.getTypeface(inflater.context)
                    if (element.icon!!.color != null) {
                        // Color.parseColor accepts strings such as "#FF0000" and throws for ones
                        // it cannot parse; when color is null, the view keeps whatever text colour
                        // it already had.
                        vh.iconView.setTextColor(Color.parseColor(element.icon!!.color))
                    }
                    vh.iconView.visibility = View.VISIBLE
                } else {
                    vh.iconView.visibility = View.GONE
                }

                // The disclosure marker follows the same rules as the icon: all three values must
                // be present, and its colour is optional.
                if (element?.disclosure != null && (element.disclosure!!.name != null && element.disclosure!!.font_name != null)) {
                    vh.disclosureView.text = ccHost.getIconGlyph(element.disclosure!!.getIconset(), element.disclosure!!.name!!)
                    vh.disclosureView.typeface = element.disclosure!!.getTypeface(inflater.context)
                    if (element.disclosure!!.color != null) {
                        vh.disclosureView.setTextColor(Color.parseColor(element.disclosure!!.color))
                    }
                    vh.disclosureView.visibility = View.VISIBLE
                } else {
                    vh.disclosureView.visibility = View.GONE
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Header and footer both inflate menuHeaderRow, and any unknown type falls back to the
        // element layout.
        return when (viewType) {
            TYPE_HEADER -> {
                val rowView: View = inflater.inflate(LayoutIds.menuHeaderRow, parent, false)
                // The row passes from objects to onItemClicked as is, with no cast, so every row
                // kind can be clicked.
                HeaderViewHolder(rowView) { position -> onItemClicked(objects[position]) }
            }
            TYPE_FOOTER -> {
                val rowView: View = inflater.inflate(LayoutIds.menuHeaderRow, parent, false)
                HeaderViewHolder(rowView) { position -> onItemClicked(objects[position]) }
            }
            TYPE_ELEMENT -> {
                val rowView: View = inflater.inflate(LayoutIds.menuElementRow, parent, false)
                ElementViewHolder(rowView) { position -> onItemClicked(objects[position]) }
            }
            else -> {
                val rowView: View = inflater.inflate(LayoutIds.menuElementRow, parent, false)
                ElementViewHolder(rowView) { position -> onItemClicked(objects[position]) }
            }
        }
    }



    /**
     * Holds only the title view, so header and footer rows bind just their text.
     */
    inner class HeaderViewHolder(itemView: View, onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(ResIds.rowTitle)

        init {
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClicked(adapterPosition)
            }
        }
    }

    /**
     * Looks up all four views once here so that binding does not search the row's view tree again;
     * clicks are ignored while the position is NO_POSITION.
     */
    inner class ElementViewHolder(itemView: View, onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(ResIds.rowTitle)
        val subtitleView: TextView = itemView.findViewById(ResIds.rowSubtitle)
        val iconView: TextView = itemView.findViewById(ResIds.rowIcon)
        val disclosureView: TextView = itemView.findViewById(ResIds.rowDisclosure)

        init {
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClicked(adapterPosition)
            }
        }
    }


}
