/*
 * Builds a sectioned list from a flat list of titled items by adding a header row each time the
 * first letter changes. Headers and items use two view holder kinds. submitList rebuilds the
 * shared items list, and view binding, clicks and findPositionForLetter all index into that list,
 * so they resolve against whatever list was submitted last.
 */
package app.symptoms

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapter.BaseSectionAdapter
import app.adapter.ListItem
import app.host.HostActivity
import app.host2.R

/**
 * Adapter class for generating rows grouped into sections, one header row per first letter of the item titles
 */
class AlphabeticListAdapter internal constructor(host: HostActivity, private val itemClickHandler: (ListItem) -> Unit) : BaseSectionAdapter(host, itemClickHandler) {

    /**
     * onCreateViewHolder and onBindViewHolder branch on these view type codes; any type other than
     * TYPE_HEADER is inflated as a detail row.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ROW = 1
    }

    override fun submitList(items: MutableList<ListItem>) {
        this.items.clear()
        var prevFirstLetter: Char? = null
        for(item in items) {
            // Items with an empty title are dropped entirely and get neither a row nor a header.
            if(item.title != null && item.title!!.isEmpty())
                continue
            val firstLetter = item.title?.get(0)
            // A header is added only when the letter differs from the previous item's letter, so
            // the input must already be sorted to get one header per letter: "Ache", "Acne",
            // "Back" gives A, Ache, Acne, B, Back, but "Ache", "Back", "Arm" gives a second A
            // section. Characters are compared case-sensitively, so "apple" after "Ache" starts a
            // new section.
            if(firstLetter != prevFirstLetter) {
                this.items.add(ListItem(firstLetter.toString(), 0, true))
                prevFirstLetter = firstLetter
            }
            this.items.add(item)
        }
        notifyDataSetChanged()
    }

    // Returns that absolute position of the first item in the section that corresponds to a specified letter
    fun findPositionForLetter(letter: String?) : Int {

        Log.e("ADAPTER", letter.toString())
        // A null letter means there is nothing to look up, and the method returns -1.
        if(letter == null)
            return -1
        for(i in items.indices) {
            // We find the first section whose header is the same or a later letter
            if(items[i].isHeader && letter.compareTo(items[i].title ?: "", true) <= 0)
                return i
        }

        // If no header is at or after the letter, for example "Z" with only sections A to E, the
        // result is items.size, one past the last row.
        return items.size
    }

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if(viewType == TYPE_HEADER) {
            val view = inflater.inflate(R.layout.list_item_title, container, false)
            // The lambda reads items when the click happens, so it reports whatever item, header
            // rows included, sits at the holder's adapter position at that moment.
            return TitleViewHolder(view, { position: Int ->
                val item = items[position]
                itemClickHandler(item)
            })
        }
        else {
            val view = inflater.inflate(R.layout.list_item_detail, container, false)
            return DetailViewHolder(view, { position: Int ->
                val item = items[position]
                itemClickHandler(item)
            })
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Get item for position
        val item = items[position]
        // Any view type other than the two codes returns before the title is set, which leaves the
        // row unbound.
        val titleView: TextView?
        when(viewHolder.itemViewType) {
            TYPE_HEADER -> {
                val holder = viewHolder as TitleViewHolder
                titleView = holder.title
            }
            TYPE_ROW -> {
                val holder = viewHolder as DetailViewHolder
                titleView = holder.titleView
            }
            else -> return
        }
        titleView.text = item.title
    }

    internal class TitleViewHolder(itemView: View, onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val title: TextView
        init {
            title = itemView.findViewById(R.id.header_title)
            // Clicking this view fires the OnItemClicked delegate bound in constructor call
            itemView.setOnClickListener { view ->
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClicked(adapterPosition)
            }
        }
    }

    internal class DetailViewHolder(itemView: View, onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView
        private val subtitleView: TextView
        private val badgeView: TextView
        init {
            titleView = itemView.findViewById(R.id.title)
            subtitleView = itemView.findViewById(R.id.subtitle)
            badgeView = itemView.findViewById(R.id.badge)
            // Clicking this view fires the OnItemClicked delegate bound in constructor call
            itemView.setOnClickListener { view ->
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClicked(adapterPosition)
            }
        }
    }
}
