/*
 * Builds and binds the rows of a RecyclerView symptom list. populateRows filters the incoming rows
 * by the encounter's age in days, adds an optional encounter header at the top and fixed
 * navigation rows at the end, and records where the body-area prompt row sits. onCreateViewHolder
 * picks a header or row layout by view type. Each holder reports a click by its adapter position,
 * and the adapter looks that position up in items before calling onItemClicked.
 */
package app.symptoms

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.host.HostActivity
import com.pelrolin.myach.R.color as AppColors
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import com.pelrolin.myach.R.array as TextFormatRes
import app.renbetor.encounter.SymptomEncounter
import com.velvetro.ccframework.renbetor.scapi.response.Title
import app.adapter.ListItem
import app.adapter.BaseSectionAdapter

class SymptomRowAdapter(host: HostActivity, private val onItemClicked: (ListItem) -> Unit) : BaseSectionAdapter(host, onItemClicked) {

    /**
     * The host is cast once so that CCHostActivity members such as getEncounter and
     * formatEncounterString can be reached. A host of any other type throws ClassCastException
     * during construction.
     */
    private val host = host as CCHostActivity
    /**
     * Holds the position in items of the "consider other body areas" row. populateRows sets it,
     * and it stays 0 until that runs.
     */
    var lastBodyAreaIndex: Int = 0
        private set

    fun indexOfItem(item: ListItem): Int {
        return items.indexOf(item)
    }

    fun populateRows(rows: List<ListItem>, category: String, headerInfo: SymptomEncounter?, titles: MutableList<Title>?) {


        // The filter works on a copy, so rows it removes leave the caller's list untouched. A row
        // is kept when its Title, matched by id as a string, has minAgeInDays <= age <=
        // maxAgeInDays. With age 30, min 0 and max 365 the row stays; with min 60 it goes. An age
        // of -1 turns the filter off.
        val itemsToRemove = ArrayList<ListItem>(rows)
        val iterator = itemsToRemove.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            val vt = titles?.find { it.id == "${item.id}"}
            val age = host.getEncounter().age
            if (age != -1 && ((vt?.minAgeInDays ?: -1) > age || (vt?.maxAgeInDays ?: -1) < age)) {
                Log.d("AGEINDAYS", "id is ${ vt?.id}, title of topic is ${vt?.title}, min is ${vt?.minAgeInDays}, max is ${vt?.maxAgeInDays}")

                iterator.remove()
            }

        }

        items.addAll(itemsToRemove)



        if (headerInfo != null) {

            val headerText = host.formatEncounterString(TextFormatRes.encounter_header, headerInfo)
            items.add(0, ListItem(headerText, 0, true))
        }

        items.add(items.size, ListItem(acHost.getString(StringIds.list_row_consider_other_body_areas), 0, true))

        // update last body area index
        lastBodyAreaIndex = items.size - 1

        // The skin and other-symptoms rows are compared with category by their display strings. To
        // leave a row out, category must be passed as that same text.
        if (category != acHost.getString(StringIds.list_row_skin)) {
            // skin row, unless it is the current category
            items.add(items.size, ListItem(acHost.getString(StringIds.list_row_skin), 0, false))
        }

        if (category != acHost.getString(StringIds.list_row_other_symptoms)) {
            // other symptoms row, unless it is the current category
            items.add(items.size, ListItem(acHost.getString(StringIds.list_row_other_symptoms), 0, false))
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val row = items[position]

        // These casts rely on onCreateViewHolder, which builds a HeaderViewHolder only for type 0
        // and a RowViewHolder for every other type. A type other than 0 or 1 is left unbound here.
        when (holder.itemViewType) {

            0 -> {
                val headerViewHolder = holder as HeaderViewHolder
                headerViewHolder.title.text = row.title

            }

            1 -> {
                val rowViewHolder = holder as RowViewHolder
                rowViewHolder.titleView.text = row.title

                val iconView = rowViewHolder.iconView
                iconView.typeface = acHost.iconTypefaces?.getTypeface("fontawesome")
                iconView.text = acHost.getIconGlyph(2000, "fa-angle-right")
                iconView.setTextColor(ContextCompat.getColor(inflater.context, AppColors.list_row_icon))
                iconView.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {


        return if (viewType == 0) {
            val header = inflater.inflate(LayoutIds.list_header, parent, false)
            Log.i("ADAPTER", "Header was created")
            // A holder passes back only the adapter position, and the item is looked up in items
            // at click time. If items has changed, a click therefore resolves to whatever item is
            // now at that position.
            HeaderViewHolder(header, onItemClicked = {
                onItemClicked(items[it])
            })


        } else {
            val row = inflater.inflate(LayoutIds.list_row, parent, false)
            RowViewHolder(row) {
                onItemClicked(items[it])
            }
        }
    }

    class HeaderViewHolder(itemView: View, onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {

        val title: TextView = itemView.findViewById(ResIds.header_title)

        init {
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClicked(adapterPosition)
            }
        }
    }

    class RowViewHolder(itemView: View, onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {

        val titleView: TextView = itemView.findViewById(ResIds.row_title)
        private val detailView: TextView = itemView.findViewById(ResIds.row_detail)
        val iconView: TextView = itemView.findViewById(ResIds.row_icon)

        init {
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClicked(adapterPosition)
            }
        }
    }

}
