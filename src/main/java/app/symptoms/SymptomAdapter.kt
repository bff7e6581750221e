package app.symptoms

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.adapter.ListItem
import app.adapters.BaseInflaterAdapter
import app.host2.CCHostActivity
import app.host2.LayoutIds
import app.renbetor.encounter.Symptom
import com.pelrolin.myach.R.color as AppColors
import com.pelrolin.myach.R.id as ResIds

/**
 * Rows of disposition questions ("when to call"). Each Symptom is wrapped in a ListItem whose data
 * is the Symptom. With headers on, a header row carrying the disposition text is put before each
 * run of questions of the same disposition level. Header rows are view type 0, symptom rows 1;
 * clicks on either report the ListItem.
 */
class SymptomAdapter(
  inflater: LayoutInflater,
  private val host: CCHostActivity,
  private val onItemClicked: (ListItem) -> Unit
) : BaseInflaterAdapter(inflater) {

  class HeaderViewHolder(itemView: View, onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
    val title: TextView = itemView.findViewById(ResIds.header_title)

    init {
      // adapterPosition is NO_POSITION while a row is being removed or is not yet laid out; such
      // clicks are dropped.
      itemView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) onItemClicked(adapterPosition) }
    }
  }

  class SymptomViewHolder(itemView: View, onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
    val titleView: TextView = itemView.findViewById(ResIds.title)
    val disclosureView: TextView = itemView.findViewById(ResIds.disclosure)

    init {
      itemView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) onItemClicked(adapterPosition) }
    }
  }

  /**
   * Replaces the rows with one row per symptom, in the given order.
   */
  fun setItems(symptoms: List<Symptom>, includeHeaders: Boolean) {
    val rows = mutableListOf<ListItem>()
    var lastLevel: Int? = null
    for ((i, symptom) in symptoms.withIndex()) {
      // A header goes in wherever age differs from the previous symptom's. Ungrouped input repeats
      // headers: ages 1, 1, 2, 1 give headers before the 1st, 3rd and 4th symptoms.
      if (includeHeaders && symptom.age != lastLevel) {
        rows.add(ListItem(symptom.summary ?: "", 0, true))
      }
      lastLevel = symptom.age
      // The id is the index in symptoms, not the row position; with headers, symptom 0 sits at row
      // 1.
      rows.add(ListItem(symptom.details, i, symptom))
    }
    // Hands the built rows to the inherited setItems, which copies them and redraws.
    setItems(rows)
  }

  override fun getItemViewType(position: Int): Int {
    return if (getItem(position).isHeader) 0 else 1
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return if (viewType == 0) {
      val v = inflater.inflate(LayoutIds.list_header, parent, false)
      HeaderViewHolder(v) { onItemClicked(items[it]) }
    } else {
      val v = inflater.inflate(LayoutIds.disclosureRow, parent, false)
      SymptomViewHolder(v) { onItemClicked(items[it]) }
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val item = items[position]
    if (holder is HeaderViewHolder) {
      holder.title.text = Html.fromHtml(item.title ?: "", 0)
    } else if (holder is SymptomViewHolder) {
      // The question text is HTML (list items are turned into bullet lines by Symptom.details).
      holder.titleView.text = Html.fromHtml(item.title ?: "", 0)
      holder.disclosureView.typeface = host.iconTypefaces?.getTypeface("fontawesome")
      holder.disclosureView.text = host.getIconGlyph(2000, "fa-angle-right")
      holder.disclosureView.setTextColor(ContextCompat.getColor(inflater.context, AppColors.disclosureArrow))
      // Set on every bind because a recycled holder keeps whatever state it had before.
      holder.disclosureView.visibility = View.VISIBLE
    }
  }
}
