/*
 * Shows a sectioned, searchable list of header rows (view type 0) and item rows (type 1), where
 * first-aid info can mark a row life-threatening with a warning glyph. setItems and setErrorItems
 * each add a section header and then pass their rows to appendItems, which snapshots the whole
 * displayed list into originalItems. filter runs SymptomSearcher over sourceItems, which holds
 * only rows from setItems, into the displayed items, and resetFilter restores the snapshot. Taps
 * are turned from adapter positions back into ListItems from items.
 */
package app.symptoms

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.adapter.BaseSectionAdapter
import app.adapter.ListItem
import app.host.HostActivity
import com.pelrolin.myach.R.color as AppColors
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import com.velvetro.ccframework.renbetor.data.content.SCFirstAid

class ItemListAdapter(
  private val host: HostActivity,
  private val onItemClicked: (item: ListItem) -> Unit
) : BaseSectionAdapter(host, onItemClicked) {

  // the full list used to reset the filter, and the items the filter searches
  private val originalItems: MutableList<ListItem> = mutableListOf()
  /**
   * Filled only by setItems and never cleared, so repeated setItems calls add up. Warning rows
   * from setErrorItems are never searched.
   */
  private val sourceItems: MutableList<ListItem> = mutableListOf()

  /**
   * Set by filter and cleared by resetFilter.
   */
  private var filtered = false

  class ItemViewHolder(
    itemView: View,
    onItemClicked: (position: Int) -> Unit
  ) : RecyclerView.ViewHolder(itemView) {

    init {
      itemView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) onItemClicked(adapterPosition) }
    }

    val titleView: TextView? = itemView.findViewById(ResIds.title)

    val disclosureView = itemView.findViewById<TextView>(ResIds.disclosure)
  }

  class TitleViewHolder(
    itemView: View,
    onItemClicked: (position: Int) -> Unit
  ) : RecyclerView.ViewHolder(itemView) {

    val title = itemView.findViewById<TextView>(ResIds.headerTitle)

    init {
      itemView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) onItemClicked(adapterPosition) }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    // Type 0 gets the section header layout; every other type gets a disclosure row.
    return if (viewType == 0) {
      val v = inflater
        .inflate(LayoutIds.sectionHeader, parent, false)
      TitleViewHolder(v) { onItemClicked(items[it]) }
    } else {
      val v = inflater.inflate(LayoutIds.disclosureRow, parent, false)
      ItemViewHolder(v) { onItemClicked(items[it]) }
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val item = items[position]

    when (holder.itemViewType) {
      0 -> {
        (holder as TitleViewHolder).title.text = item.title
      }
      1 -> {
        val itemHolder = holder as ItemViewHolder
        if (itemHolder.titleView != null) {
          itemHolder.titleView.text = item.title

          if (filtered || !filtered) {
            // A null info gives no icon; info that is not null must be an SCFirstAid or this cast
            // throws.
            val firstAid = item.info as SCFirstAid?
            val isLifeThreatening: Boolean = firstAid != null && firstAid.isLifethreatening

            val disclosureView = itemHolder.disclosureView
            if (isLifeThreatening) {
              disclosureView?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
              disclosureView?.text = host.getIconGlyph(2000, "fa-exclamation-triangle")
              disclosureView?.setTextColor(
                ContextCompat.getColor(
                  inflater.context,
                  AppColors.lifeThreatening
                )
              )
              disclosureView?.visibility = View.VISIBLE
            } else {
              // Hiding the icon here is needed because holders are recycled: a row bound earlier
              // as life-threatening would otherwise keep its warning glyph.
              disclosureView?.visibility = View.GONE
            }
          }
        } else {
          val disclosureView = itemHolder.itemView.findViewById<TextView>(ResIds.disclosure)
          disclosureView?.visibility = View.GONE
        }
        itemHolder.titleView?.text = item.title
      }
    }
  }

  fun indexOfItem(item: ListItem): Int {
    return items.indexOf(item)
  }

  override fun setItems(newItems: List<ListItem>?) {
    if (newItems != null) {
      // sourceItems receives only the rows, not the header, so headers are never searched.
      addSectionHeader(host.getString(StringIds.itemsSectionTitle))
      appendItems(newItems)
      val size = newItems.size
      for (i in 0 until size) sourceItems.add(newItems[i])
    }
  }

  fun setErrorItems(newItems: List<ListItem>?) {
    if (newItems != null) {
      val messageTitle = host.getString(StringIds.warningSectionTitle)
      addIconSectionHeader(messageTitle, "fa-exclamation-triangle")
      appendItems(newItems)
    }
  }

  private fun appendItems(newItems: List<ListItem>?) {
    if (newItems != null) {
      items.addAll(newItems)
      // keep the original list containing all the items so we can properly reset the search
      originalItems.clear()
      originalItems.addAll(items)
    }
  }

  fun resetFilter() {
    items.clear()
    val size = originalItems.size
    for (i in 0 until size) {
      items.add(originalItems[i])
    }

    if (filtered) filtered = false
    notifyDataSetChanged()
  }

  fun filter(query: String) {
    if (!filtered) filtered = true
    val searcher = SymptomSearcher()
    searcher.search(query, sourceItems, items)
    notifyDataSetChanged()
  }

  companion object
}
