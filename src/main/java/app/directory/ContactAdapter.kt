/*
 * Binds contacts into a RecyclerView, optionally preceded by one header row that shows search
 * status from the ContactListAdapter base. When the header is on, each position is mapped to a
 * contact index by subtracting one, and getItemId, getItemCount, getContact and onBindViewHolder
 * all apply that offset the same way. setContacts replaces the whole list and triggers a full
 * rebind. The base class's distance flag and zip then decide which subtitle and distance lines
 * each row shows.
 */
package app.directory

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.velvetro.cfframework.model.CFContact

class ContactAdapter (

        ccHost: CCHostActivity,

        useHeader: Boolean = true
        
) : ContactListAdapter(ccHost, useHeader) {

    /**
     * Contacts belonging to this adapter.
     */
    private val contacts: MutableList<CFContact> = mutableListOf()

    /**
     * Row ids come from the title's hash code. The header row and any contact with a null title
     * both get id 0, and contacts with equal titles share an id.
     */
    override fun getItemId(position: Int): Long {
        if (hasHeader()) {
            if (position > 0) {
                val contact = contacts[position - 1]
                val title = contact.title
                return title?.hashCode()?.toLong() ?: 0
            } else {
                return 0
            }
        } else {
            val contact = contacts[position]
            val title = contact.title
            return title?.hashCode()?.toLong() ?: 0
        }
    }

    /**
     * With a header the count is one larger: three contacts give four rows, with the contacts at
     * positions 1 to 3.
     */
    override fun getItemCount(): Int {
        return if (hasHeader()) contacts.size + 1 else contacts.size
    }

    /**
     * Get contact object for give position.
     *
     * @param position item position
     * @return contact object
     */
    fun getContact(position: Int): CFContact {
        // Under a header, position 0 has no contact behind it, so a new empty CFContact is
        // returned; position 2 reads contacts[1].
        return if (hasHeader()) {
            if (position > 0) contacts.get(position - 1) else CFContact()
        } else {
            contacts[position]
        }
    }
    
    /**
     * Add or clear items in the internal contact data set and notify any registered observers that the data set has changed.
     * @param newList new contact list
     */
    fun setContacts(newList: List<CFContact>) {
        this.contacts.clear()
        this.contacts.addAll(newList)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            // The header text is either the searching message, a "shown of total" count, or the
            // no-results message, depending on the base class's counts.
            holder.title.text = getStatusText()
        } else if (holder is ContactViewHolder) {
            val idx = if (hasHeader()) position - 1 else position
            val c = contacts.get(idx)
            // Prefers short_title and falls back to title only when short_title is null.
            holder.title.text = c.short_title ?: c.title
            val cSub = c.subtitle
            // The subtitle line needs both the base class's distance flag and a non-null subtitle;
            // either one missing hides it.
            if (isShowDistance() && cSub != null) {
                holder.subtitleView.visibility = View.VISIBLE
                holder.subtitleView.text = cSub
            } else {
                holder.subtitleView.visibility = View.GONE
            }
            // The specialty line shows the subtitle as well.
            if (!cSub.isNullOrEmpty()) {
                holder.specialtyView.text = cSub
                holder.specialtyView.visibility = View.VISIBLE
            } else {
                holder.specialtyView.visibility = View.GONE
            }
            // Only contacts with a distance get the distance line, formatted with the adapter's
            // current zip.
            if (c.distance != null) {
                holder.distanceView.text = DistanceFormatter.formatDistance(c, ccHost, getZip())
                holder.distanceView.visibility = View.VISIBLE
            } else {
                holder.distanceView.visibility = View.GONE
            }
            applyArrowIcon(holder.disclosureView)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            // View type 0 is what the base class assigns to position 0 when the header is enabled;
            // every other row uses the contact layout.
            val view = LayoutInflater.from(parent.context).inflate(LayoutIds.headerFat, parent, false)
            return HeaderViewHolder(view)
        }
        else {
            val view = LayoutInflater.from(parent.context).inflate(LayoutIds.contact, parent, false)
            return ContactViewHolder(view)
        }
    }


    class ContactViewHolder(view: View) : ContactViewHolderBase(view) {
        val specialtyView: TextView = itemView.findViewById(ResIds.txtSpecialty)
    }

    companion object ContactCompanion{
    }
}
