package app.directory

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.velvetro.cfframework.model.CFCity

/**
 * List adapter for cities; each row shows the city's string form and a tap reports the city at the
 * tapped row to onItemClicked.
 */
class CityAdapter(
        private val inflater : LayoutInflater,
        val onItemClicked: (CFCity) -> Unit

) : RecyclerView.Adapter<CityAdapter.CityViewHolder>() {

    /**
     * Cities belonging to this adapter.
     */
    private val items: MutableList<CFCity> = mutableListOf()

    /**
     * Get city object for give position.
     *
     * @param position item position
     * @return city object
     */
    fun getItem(position: Int): Any = items[position]

    /**
     * Get the position number belonging to a city
     *
     * @param item city object
     * @return  position in this adpater
     */
    fun indexOfCity(item : CFCity) = items.indexOf(item)

    /**
     * @return current list of cities inside adapter
     */
    fun getItems() = this.items

    /**
     * Add or clear items in the internal cities data set and notify any registered observers that the data set has changed.
     * @param newList new city list
     */
    fun setItems(newList: List<CFCity>) {
        // The list is cleared and refilled in place, so callers holding the list from getItems()
        // see the new contents.
        this.items.clear()
        this.items.addAll(newList)
        // A full refresh is needed because the old and new lists are not compared for moves or
        // changes.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CityViewHolder {
        val view = inflater.inflate(LayoutIds.city, parent, false)
        return CityViewHolder(view) { position ->
            if (position != RecyclerView.NO_POSITION) {
                val item = items[position]
                onItemClicked(item)
            }
        }
    }

    override fun onBindViewHolder(holder: CityViewHolder, position: Int) {
        val item = getItem(position)
        // getItem returns Any, so the row text is toString() of the city.
        holder.titleView.text = item.toString()
    }

    override fun getItemCount() = items.size

    override fun getItemId(position: Int): Long {
        // The ID is derived from the row text, so two cities with equal text share an ID.
        return getItem(position).toString().hashCode().toLong()
    }

    class CityViewHolder(itemView: View, onItemClicked: (position: Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        init {
            // adapterPosition can be NO_POSITION (-1) while a change is pending; the adapter
            // ignores such clicks.
            itemView.setOnClickListener { onItemClicked(adapterPosition) }
        }
        val titleView: TextView = itemView.findViewById(ResIds.txtCity)
    }
}
