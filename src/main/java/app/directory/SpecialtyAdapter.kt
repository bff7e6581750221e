/*
 * Shows CFSpecialty entries as single text rows and passes the tapped entry to onItemClicked. The
 * list is replaced only through updateItems. Each holder reports a click as an adapter position,
 * which the adapter resolves to an entry from items.
 */
package app.directory

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.velvetro.cfframework.model.CFSpecialty

class SpecialtyAdapter(private val inflater: LayoutInflater, val onItemClicked: ((CFSpecialty) -> Unit)) : RecyclerView.Adapter<SpecialtyAdapter.SpecialtyViewHolder>() {
	private val items = mutableListOf<CFSpecialty>()
	
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpecialtyViewHolder {
		val view = inflater.inflate(LayoutIds.textListItem, parent, false)
		// Resolving the entry at click time keeps clicks in step with the current list, not the
		// one present when the holder was created.
		return SpecialtyViewHolder(view, { pos -> onItemClicked(items[pos]) })
	}

	override fun getItemId(position: Int): Long {
		return items[position].code.hashCode().toLong()
	}

	override fun onBindViewHolder(holder: SpecialtyViewHolder, position: Int) {
		holder.textView.text = items[position].toString()
	}

	override fun getItemCount(): Int = items.size

	fun updateItems(newList: List<CFSpecialty>) {
		items.clear()
		items.addAll(newList)
		// Every row is rebound, because the old and new lists are never compared.
		notifyDataSetChanged()
	}

	fun indexOfItem(item: CFSpecialty): Int {
		return items.indexOf(item)
	}

	/**
	 * Returns the backing list itself, so later updateItems calls show through it.
	 */
	fun getItems(): List<CFSpecialty> = items

	class SpecialtyViewHolder(itemView: View, onItemClicked: (Int) -> Unit) :
		RecyclerView.ViewHolder(itemView) {

		val textView: TextView = itemView.findViewById(ResIds.text)

		init {
			// Clicks during a layout pass can report NO_POSITION (-1); such clicks are ignored.
			itemView.setOnClickListener { val pos = this.adapterPosition; if (pos != RecyclerView.NO_POSITION) onItemClicked(pos) }
		}

	}

}
