/*
 * Shows a searchable list of ListItem titles, each with an fa-angle-right glyph, and reports taps
 * through onItemClicked. setTitleRows stores the full row set in allRows. filter then hands the
 * query, allRows and the displayed items list to SymptomSearcher.search and redraws every row. A
 * tap leaves the holder as an adapter position and is turned back into the ListItem at that
 * position in items.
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
import app.host.HostActivity
import com.pelrolin.myach.R.color as AppColors
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds

class ChoiceAdapter(
  inflater: LayoutInflater,
  private val host: HostActivity,
  private val onItemClicked: (item: ListItem) -> Unit
) : BaseInflaterAdapter(inflater) {
  /**
   * Full set from setTitleRows that filter searches, while items holds the rows on screen.
   */
  private var allRows: MutableList<ListItem> = mutableListOf()

  class ChoiceViewHolder(
    itemView: View,
    onItemClicked: (position: Int) -> Unit
  ) :  RecyclerView.ViewHolder(itemView) {

    val titleView = itemView.findViewById<TextView>(ResIds.title)
    val disclosureView = itemView.findViewById<TextView>(ResIds.disclosure)

    init {
      // adapterPosition is NO_POSITION while the holder is detached or a data change is pending,
      // so this check keeps items from being indexed with -1.
      itemView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) onItemClicked(adapterPosition) }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val v = inflater.inflate(LayoutIds.disclosureRow, parent, false)
    return ChoiceViewHolder(v) { onItemClicked(items[it]) }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
    val item = items[i] as ListItem
    val symptomHolder = holder as ChoiceViewHolder
    symptomHolder.titleView.text = item.title
    symptomHolder.disclosureView.typeface = host.iconTypefaces?.getTypeface("fontawesome")
    symptomHolder.disclosureView.text = host.getIconGlyph(2000, "fa-angle-right")
    symptomHolder.disclosureView.setTextColor(
      ContextCompat.getColor(
        inflater.context,
        AppColors.disclosureArrow
      )
    )
    symptomHolder.disclosureView.visibility = View.VISIBLE
  }

  fun indexOfItem(item: ListItem): Int {
    // Returns -1 when the item is not among the displayed rows.
    return items.indexOf(item)
  }

  fun filter(query: String) {
    val searcher = SymptomSearcher()
    searcher.search(query, allRows, items)
    notifyDataSetChanged()
  }

  fun setTitleRows(titleRows: List<ListItem>) {
    allRows.clear()
    // Nothing is redrawn here; the new rows only reach the screen once filter runs.
    allRows.addAll(titleRows)
  }

  companion object
}
