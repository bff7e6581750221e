/*
 * Lists health profiles in a list view, one row per profile, with a greeting built from the
 * profile name and a chevron glyph. setProfiles swaps in a new list and redraws, and getView reads
 * each row through getProfile. The inflater's context serves as the host activity: it is cast to
 * CCHostActivity for string formatting and to HostActivity for icon glyphs.
 */
package app.symptoms

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.host.HostActivity
import app.host2.LayoutIds
import app.host2.CCHostActivity
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfile

class HealthProfileAdapter(inflater: LayoutInflater) : BaseAdapter()  {
    private var profiles: List<SCEHealthProfile> = ArrayList()
    private val inflater: LayoutInflater
    private var selectedIndex: Int = -1
    private val host: CCHostActivity?

    fun setProfiles(profiles: List<SCEHealthProfile>) {
        // Keeps the caller's list itself, not a copy, so later changes to that list appear on the
        // next redraw.
        this.profiles = profiles
        notifyDataSetChanged()
    }


    init {
        this.inflater = inflater
        this.host = inflater.getContext() as CCHostActivity?
    }

    override fun getCount(): Int {
        return profiles.size
    }

    override fun getItem(position: Int): Any? {
        return profiles[position]
    }

    override fun getItemId(position: Int): Long {
        val profile = profiles[position]
        val name: String? = profile.name
        // Ids come from the name's hash, so a null name gives 0 and profiles with the same name
        // share an id.
        return name?.hashCode()?.toLong() ?: 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // check if the view has no value
        var rowView = convertView
        if (rowView == null) {
            rowView = inflater.inflate(LayoutIds.profileRow, null)
        }

        var tv: TextView? = rowView!!.findViewById(ResIds.profileName)
        val profile = this.getProfile(position)

        if (profile != null && tv != null) {
            var name = ""
            // Without a host the row text is set to an empty string, and a null profile name is
            // formatted as empty.
            if (host != null) {
                val userGreeting = host.formatString(StringIds.profileGreetingFormat, profile.name ?: "")
                name = userGreeting
            }
            tv.setText(name)
        }
        tv = rowView.findViewById<TextView>(ResIds.profileIcon)
        // The FontAwesome asset is loaded again on every getView call, recycled rows included.
        val font = Typeface.createFromAsset(inflater.getContext().getAssets(), "config/font/FontAwesome.otf")
        tv.setTypeface(font)
        val activity: HostActivity = inflater.getContext() as HostActivity
        tv.setText(activity.getIconGlyph(2000, "fa-chevron-circle-right"))
        return rowView
    }

    fun getProfile(position: Int): SCEHealthProfile? {
        return profiles[position]
    }
}
