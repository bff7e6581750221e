/*
 * Binds facilities into a RecyclerView with the same optional header row and index offset as the
 * contact list. setFacilities filters the incoming list before storing it, so positions always
 * refer to the filtered list. Each row can show the subtitle, the address and a combined distance
 * and wait-time line, which is tinted by its wording, plus the phone number. Flags set on this
 * adapter and on the base class control these lines at bind time, so changing a flag only takes
 * effect on rows bound afterwards.
 */
package app.directory

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelrolin.myach.R.color as AppColors
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.velvetro.cfframework.model.CFFacility

class FacilityAdapter(

        ccHost: CCHostActivity,
        
        useHeader: Boolean = true
        
) : ContactListAdapter(ccHost, useHeader) {

    /**
     * Facility objects belonging to this adapter.
     */
    private val facilities: MutableList<CFFacility> = mutableListOf()
    /**
     * Gates whether a non-blank wait_time is appended to the distance line during binding.
     */
    private var showWaitTime = false
    private var showAddress = true

    /**
     * Ids are the title's hash code; the header row and null titles map to 0.
     */
    override fun getItemId(position: Int): Long {
        if (hasHeader()) {
            if (position > 0) {
                val contact = facilities[position - 1]
                val title = contact.title
                return title?.hashCode()?.toLong() ?: 0
            } else {
                return 0
            }
        } else {
            val contact = facilities[position]
            val title = contact.title
            return title?.hashCode()?.toLong() ?: 0
        }
    }

    override fun getItemCount(): Int {
        return if (hasHeader()) facilities.size + 1 else facilities.size
    }

    /**
     * For a given position, get the corresponding facility object.
     * If this adapter has a header row and position is 0, then an empty facility object is returned.
     *
     * @param position item position
     * @return facility object
     */
    fun getFacility(position: Int): CFFacility {
        // Position 0 under a header returns a new empty CFFacility rather than a stored one.
        return if (hasHeader()) {
            if (position > 0) facilities.get(position - 1) else CFFacility()
        }
        else {
            facilities[position]
        }
    }

    fun isShowAddress(): Boolean {
        return showAddress
    }

    fun setShowAddress(showAddress: Boolean) {
        this.showAddress = showAddress
    }
    
    /**
     * Rebuilds the list from scratch, then notifies observers so every row rebinds against the
     * filtered data.
     */
    fun setFacilities(newList: List<CFFacility>) {
        val filtered = mutableListOf<CFFacility>()
        for (f: CFFacility in newList) {
            val name = f.title
            // Drops facilities with a null title and any whose title contains DEACTIVATED in any
            // letter case, so a title such as "Clinic (deactivated)" is excluded.
            if (name != null && !name.contains("DEACTIVATED", true)) filtered.add(f)
        }
        facilities.clear()
        facilities.addAll(filtered)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            holder.title.text = getStatusText()
        }
        else if (holder is FacilityViewHolder) {
            val idx = if (hasHeader()) position - 1 else position
            val f= facilities.get(idx)
            holder.title.text = f.short_title ?: f.title
            val cSub = f.subtitle
            if (isShowDistance() && cSub != null) {
                holder.subtitleView.visibility = View.VISIBLE
                holder.subtitleView.text = cSub
            }
            else {
                holder.subtitleView.visibility = View.GONE
            }
            // The address line is on by default and is toggled only through setShowAddress.
            if (showAddress) {
                holder.addressView.visibility = View.VISIBLE
                holder.addressView.text = f.buildAddressDisplay
            }
            else {
                holder.addressView.visibility = View.GONE
            }

            // Starts from the formatted distance text, or an empty string when the facility has no
            // distance.
            var line2 = if (f.distance != null) DistanceFormatter.formatDistance(f, ccHost, getZip()) else ""
            if (showWaitTime) {
                f.wait_time?.let { // Bind the value immediately with smart cast
                    if (it.isNotBlank()) {
                        // The separator is added only between two parts: a distance "A" and a wait
                        // time "B" give "A; B", while a wait time alone gives "B".
                        if (line2.isNotBlank()) { line2 += "; " } // Add a semicolon if line2 already contains a value
                        line2 += it
                    }
                }
            }
            
            if (line2.isNotBlank()) {
                holder.distanceView.text = line2
                holder.distanceView.visibility = View.VISIBLE
                // The color is chosen by case-insensitive matching on the combined text, and
                // "closed" is checked before "Wait Time".
                if (line2.contains("closed", true)) holder.distanceView.setTextColor(ContextCompat.getColor(ccHost.applicationContext, AppColors.closed))
                else if (line2.contains("Wait Time", true)) holder.distanceView.setTextColor(ContextCompat.getColor(ccHost.applicationContext, AppColors.waitTime))
            }
            else {
                holder.distanceView.visibility = View.GONE
            }
            // The phone row appears whenever office_phone is non-null.
            if (f.office_phone != null) {
                holder.phoneView.text = f.office_phone
                holder.phoneView.visibility = View.VISIBLE
            }
            else {
                holder.phoneView.visibility = View.GONE
            }
            applyArrowIcon(holder.disclosureView)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 0 gets the header layout; every other type gets the facility layout.
        return if (viewType == 0) {
            val view = LayoutInflater.from(parent.context).inflate(LayoutIds.headerFat, parent, false)
            HeaderViewHolder(view)
        }
        else {
            val view = LayoutInflater.from(parent.context).inflate(LayoutIds.facility, parent, false)
            FacilityViewHolder(view)
        }
    }

    class FacilityViewHolder(view: View) : ContactViewHolderBase(view) {
        val addressView: TextView = itemView.findViewById(ResIds.txtAddress)
        val phoneView: TextView = itemView.findViewById(ResIds.txtPhone)
    }

    companion object FacilityCompanion{
    }
}
