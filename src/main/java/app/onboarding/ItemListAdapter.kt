/*
 * Shows ListItem entries in a RecyclerView, each holding a VersionItem, with its title and a check
 * icon when it is the current one. The items and inflater come from BaseInflaterAdapter. Taps
 * travel from the holder as an adapter position and are turned back into the ListItem before
 * reaching onItemClicked.
 */
package app.onboarding

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.host.HostActivity
import com.pelrolin.myach.R.color as AppColors
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import app.adapters.BaseInflaterAdapter
import app.adapter.ListItem
import app.dalvezo.content.VersionItem

class ItemListAdapter(
    private val acHost: HostActivity,
    private val onItemClicked: (ListItem) -> Unit
) : BaseInflaterAdapter(acHost.layoutInflater) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(LayoutIds.list_item_build_details, parent, false)
        // The item is looked up at click time, so the callback gets whatever sits at that position
        // then.
        return ItemViewHolder(view) { position: Int ->
            onItemClicked(items[position])
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val payload = items[position]
        // Null data gives a null item and an empty title. Data of another type throws
        // ClassCastException.
        val item = payload.data as VersionItem?
        val holder = viewHolder as ItemViewHolder
        holder.titleView.text = item?.title
        // "== true" turns a null item into "not current".
        val isCurrent = item?.isCurrent() == true
        if (isCurrent) {
            // the current entry is marked with a check icon
            holder.detailView?.apply {
                typeface = acHost.iconTypefaces?.getTypeface("fontawesome")
                setTextColor(ContextCompat.getColor(inflater.context, AppColors.primary_text))
                visibility = View.VISIBLE
                text = acHost.getIconGlyph(2000, "fa-check")
            }
        } else {
            // Holders are recycled, so the detail view has to be hidden again, or a check from an
            // earlier binding would remain.
            holder.detailView.visibility = View.GONE
        }
    }

    class ItemViewHolder(itemView: View, onItemClicked: (Int) -> Unit) :
        RecyclerView.ViewHolder(itemView) {
        val titleView = itemView.findViewById<TextView>(ResIds.titleView)
        val detailView = itemView.findViewById<TextView>(ResIds.detailView)

        init {
            // NO_POSITION occurs while the item is being removed or laid out, and such taps are
            // dropped.
            itemView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) onItemClicked(adapterPosition) }
        }
    }
}
