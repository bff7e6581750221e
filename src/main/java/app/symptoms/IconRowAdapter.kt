/*
 * Renders every list item as one kind of row: its title plus a right-angle glyph in the badge
 * view, drawn with the host's icon typeface and color. A click maps the holder's adapter position
 * back to items and passes that item to onItemClicked.
 */
package app.symptoms

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.adapters.BaseInflaterAdapter
import app.adapter.ListItem
import app.host2.CCHostActivity
import app.host2.R

/**
 * Class whose job is to generate a presentation row with a title and a trailing icon for each list item
 */
class IconRowAdapter internal constructor(inflater: LayoutInflater,
                                          private val host: CCHostActivity,
                                          val onItemClicked: (ListItem) -> Unit) : BaseInflaterAdapter(inflater) {

    internal class RowViewHolder(itemView: View, onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView
        val iconView: TextView
        init {
            titleView = itemView.findViewById(R.id.title)
            // The badge view is reused to show the trailing icon.
            iconView = itemView.findViewById(R.id.badge)
            // Clicking this view fires the OnItemClicked delegate bound in constructor call
            itemView.setOnClickListener { view ->
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClicked(adapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // With only one row kind, viewType is ignored and every row uses the detail layout.
        val view = inflater.inflate(R.layout.list_item_detail, container, false)
        return RowViewHolder(view, { position: Int ->
                val item = items[position]
                onItemClicked(item)
        })
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Get item for position
        val holder = viewHolder as RowViewHolder
        val item = items[position]
        if(holder.titleView != null)
            holder.titleView.text = item.title
        val iconView = holder.iconView
        if(iconView != null) {
            // Typeface, glyph, color and visibility are all reset on every bind, so a recycled
            // holder always shows the same icon.
            iconView.typeface = host.iconTypefaces?.getTypeface("fontawesome")
            iconView.text = host.getIconGlyph(2000, "fa-angle-right")
            iconView.setTextColor(ContextCompat.getColor(inflater.context, R.color.iconColor))
            iconView.visibility = View.VISIBLE
        }
    }
}
