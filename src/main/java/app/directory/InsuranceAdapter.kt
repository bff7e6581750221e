/*
 * Shows CFInsurance entries as single text rows and reports the tapped entry to the caller.
 * updateItems replaces the whole list, onBindViewHolder fills each row with the entry's toString,
 * and each holder turns a click into a position that the adapter maps back to an entry.
 */
package app.directory

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.velvetro.cfframework.model.CFInsurance

class InsuranceAdapter(private val inflater: LayoutInflater, val onItemClicked: ((CFInsurance) -> Unit)) : RecyclerView.Adapter<InsuranceAdapter.InsuranceViewHolder>() {
	private val items = mutableListOf<CFInsurance>()
	
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InsuranceViewHolder {
		val view = inflater.inflate(LayoutIds.textListItem, parent, false)
		// The position is looked up in items when the click happens, so it resolves against the
		// list as of the latest updateItems.
		return InsuranceViewHolder(view, { pos -> onItemClicked(items[pos]) })
	}

	override fun getItemId(position: Int): Long {
		// An entry with a null code gets id 0.
		return items[position].code?.hashCode()?.toLong() ?: 0
	}

	override fun onBindViewHolder(holder: InsuranceViewHolder, position: Int) {
		holder.textView.text = items[position].toString()
	}

	override fun getItemCount(): Int = items.size

	fun updateItems(newList: List<CFInsurance>) {
		items.clear()
		items.addAll(newList)
		notifyDataSetChanged()
	}

	fun indexOfItem(item: CFInsurance): Int {
		// Matches by equals and returns -1 when no entry matches.
		return items.indexOf(item)
	}

	fun getItems(): List<CFInsurance> = items

	class InsuranceViewHolder(itemView: View, onItemClicked: (Int) -> Unit) :
		RecyclerView.ViewHolder(itemView) {

		val textView: TextView = itemView.findViewById(ResIds.text)

		init {
			// Clicks during a layout pass can report NO_POSITION (-1); such clicks are ignored.
			itemView.setOnClickListener {
				val pos = this.adapterPosition
				if (pos != RecyclerView.NO_POSITION) onItemClicked(pos)
			}
		}

	}

}
