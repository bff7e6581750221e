/*
 * Builds the rows of a body area list from a SelectableItemList in one of two ways. addBodyAreas
 * appends the areas under a header and keeps only those matching the gender of the host's current
 * encounter; setBodyAreas replaces the whole list with no filter and no header. Both write to the
 * shared items list that view creation, binding and clicks index into. An entry without an image
 * name becomes a plain row tagged with its numeric id; an entry with an image name becomes an
 * image row tagged with its title's hash code and carrying the source item.
 */
package app.symptoms

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapter.BaseSectionAdapter
import app.adapter.ListItem
import app.host2.CCHostActivity
import app.host2.R
import com.velvetro.ccframework.renbetor.data.content.SelectableItemList
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile

/**
 * Adapter class for generating rows in body area tables
 */
class BodyAreaListAdapter internal constructor(private val host: CCHostActivity, private val itemClickHandler: (ListItem) -> Unit) : BaseSectionAdapter(host, itemClickHandler) {

    /**
     * View creation and binding branch on these type codes; anything other than TYPE_HEADER
     * becomes a detail row.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ROW = 1
    }

    /**
     * Insert the passed in list of body areas into listItems.
     */
    fun addBodyAreas(bodyAreas: SelectableItemList?) {
        val gender = host.getEncounter().gender
        val title = acHost.getString(R.string.list_header_body_areas)
        // The header always goes to index 0, even when items already holds rows, while body areas
        // are appended at the end, so any earlier rows sit between the header and the new ones.
        items.add(0, ListItem(title, 0, true))
        if(bodyAreas != null) {
            val n = bodyAreas.size()
            for(i in 0 until n) {
                val item = bodyAreas[i]
                // add body areas that match user's gender and all body areas
                if("" == item.imageName) {
                    // An id of "12" gives tag 12; a non-numeric id such as "knee" throws, and the
                    // loop index, say 3, is used instead.
                    val itemTag = try { item.id.toInt() } catch(e: Exception) { i } // convert id from string to integer; use the index as a default
                    // If the encounter gender is ANY, every area is kept; otherwise an area is
                    // kept when its gender equals the encounter's or is itself ANY.
                    if (SCEHealthProfile.Gender.ANY == gender)
                        items.add(ListItem(item.title, itemTag))
                    else if (gender == item.gender || SCEHealthProfile.Gender.ANY == item.gender) {
                        items.add(ListItem(item.title, itemTag))
                    }
                }
                else {
                    // Image rows are tagged by the title's hash code, so two areas with the same
                    // title get the same tag.
                    val listItem = ListItem(item.title, item.title.hashCode(), item.imageName)
                    listItem.setItem(item)
                    // Applies the same gender rule as plain rows, folded into one condition.
                    if (SCEHealthProfile.Gender.ANY == gender || gender == item.gender || SCEHealthProfile.Gender.ANY == item.gender) {
                        items.add(listItem)
                    }
                }
            }
        }
    }

    /**
     * Replace listItems with the passed in list of body areas.
     */
    fun setBodyAreas(bodyAreas: SelectableItemList?) {
        // Unlike addBodyAreas, this keeps every area regardless of gender and adds no header row.
        items.clear()
        if(bodyAreas != null) {
            val n = bodyAreas.size()
            for(i in 0 until n) {
                val item = bodyAreas[i]
                if("" == item.imageName) {
                    val itemTag = try { item.id.toInt() } catch(e: Exception) { i } // convert id from string to integer; use the index as a default
                    // Plain rows here also carry the source item, passed to the constructor
                    // instead of through setItem.
                    items.add(ListItem(item.title, itemTag, item))
                }
                else {
                    val listItem = ListItem(item.title, item.title.hashCode(), item.imageName)
                    listItem.setItem(item)
                    items.add(listItem)
                }
            }
        }
    }

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if(viewType == TYPE_HEADER) {
            val view = inflater.inflate(R.layout.list_item_title, container, false)
            // The lambda looks up the row in items when the click happens, so the handler gets
            // whatever row is at that position then, header rows included.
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
        // Any other view type returns before the title is set.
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
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClicked(adapterPosition)
            }
        }
    }
}
