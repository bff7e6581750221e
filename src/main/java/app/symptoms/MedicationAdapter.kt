/*
 * Lists medications as tappable rows, each showing the medication's name and an fa-angle-right
 * glyph in the disclosure colour. Rows come from the inherited items list. A tap's adapter
 * position is mapped back to the ListItem in items and passed to onItemClicked.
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
import com.velvetro.ccframework.renbetor.data.encounter.SCEMedication

class MedicationAdapter(
  inflater: LayoutInflater,
  private val host: HostActivity,
  private val onItemClicked: (item: ListItem) -> Unit
) : BaseInflaterAdapter(inflater) {

  class MedicationViewHolder(
    itemView: View,
    onItemClicked: (position: Int) -> Unit
  ) : RecyclerView.ViewHolder(itemView) {

    val titleView: TextView? = itemView.findViewById(ResIds.title)

    val disclosureView: TextView = itemView.findViewById(ResIds.disclosure)

    init {
      // The NO_POSITION check skips taps that arrive while the holder is detached or a data change
      // is pending, which would otherwise index items with -1.
      itemView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) onItemClicked(adapterPosition) }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val v = inflater.inflate(LayoutIds.disclosureRow, parent, false)
    return MedicationViewHolder(v) { onItemClicked(items[it]) }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
    val item = items[i] as ListItem
    // Every item's info must be an SCEMedication; a null value or any other type makes this cast
    // throw.
    val med = item.info as SCEMedication
    val medicationHolder = holder as MedicationViewHolder
    // The title comes from the medication's name, not from item.title, and is left untouched when
    // the layout has no title view.
    if (medicationHolder.titleView != null) medicationHolder.titleView.text = med.name
    medicationHolder.disclosureView.typeface = host.iconTypefaces?.getTypeface("fontawesome")
    medicationHolder.disclosureView.text = host.getIconGlyph(2000, "fa-angle-right")
    medicationHolder.disclosureView.setTextColor(
      ContextCompat.getColor(
        inflater.context,
        AppColors.disclosureArrow
      )
    )
    medicationHolder.disclosureView.visibility = View.VISIBLE
  }

}
