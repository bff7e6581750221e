/*
 * Flattens a menu's sections into one list of rows and serves that list to a RecyclerView. Each
 * section gives an optional header, then its elements in order, then an optional footer.
 * fillObjects builds the list from the constructor and can be called again to rebuild it, since it
 * clears the list first. Rows map to three view types by their row type, while subclasses supply
 * item positions and the view holders.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.view.LayoutInflater

import androidx.recyclerview.widget.RecyclerView

import com.velvetro.ccframework.dalvezo.model.view.DALVEZOMenu

import app.host2.CCHostActivity

abstract class CCSectionMenuAdapter(
    menu: DALVEZOMenu,
    protected var ccHost: CCHostActivity,
    open val onItemClicked: (DynamicMenuRow) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TAG = "CCSectionMenuAdapter"
        const val TAG_HEADER_LEFT = "HL"
        const val TAG_HEADER_CENTER = "HC"
        const val TAG_FOOTER = "F"
        const val TYPE_HEADER_LEFT = 4
        const val TYPE_HEADER_CENTER = 5
        const val TYPE_HEADER = 0
        const val TYPE_FOOTER = 2
        const val TYPE_ELEMENT = 1
        /**
         * Counts the three values getItemViewType returns: 0, 1 and 2.
         */
        const val TYPE_COUNT = 3
    }

    inner class SectionHeader(
        var hdr_title: String?,
        var hdr_align: String?
    ) : DynamicMenuRow {
        override val rowType: DynamicMenuRow.RowType = DynamicMenuRow.RowType.HEADER

        /**
         * Computed once on first access as the title's hash widened to Long, or 0 when the title
         * is null, so headers with equal titles share an id and later title changes do not alter
         * it.
         */
        override val id by lazy { hdr_title?.hashCode()?.toLong() ?: 0L }
        override val rowTag by lazy {
            // Only the exact value "left" gives the left tag; any other alignment, including null,
            // gives the center tag.
            if (hdr_align == "left") {
                TAG_HEADER_LEFT
            } else {
                TAG_HEADER_CENTER
            }
        }

        override val rowTitle: String
            get() {
                return hdr_title ?: ""
            }

    }

    inner class SectionFooter(var ftr_title: String?) : DynamicMenuRow {
        override val rowType: DynamicMenuRow.RowType = DynamicMenuRow.RowType.FOOTER
        override val id by lazy { ftr_title?.hashCode()?.toLong() ?: 0L }
        override val rowTag: String = TAG_FOOTER
        override val rowTitle: String
            get() = ftr_title ?: ""
    }

    protected var objects: MutableList<DynamicMenuRow> = ArrayList()
    protected val inflater: LayoutInflater = ccHost.layoutInflater

    /**
     * Runs after objects is initialised above; placed before that property, fillObjects would meet
     * a null list at runtime.
     */
    init {
        fillObjects(menu)
    }

    fun fillObjects(menu: DALVEZOMenu?) {
        objects.clear()
        if (menu != null) {
            val sections = menu.sections
            if (sections != null) {
                for (section in sections) {
                    // A section without a title gets no header even when it has an alignment, and
                    // a titled section without alignment is centred. Example: title "A", no
                    // alignment, two elements and footer "B" yield four rows: a center header,
                    // both elements, then the footer.
                    if (section.hdr_title != null) {
                        val hdr = if (section.hdr_align != null) {
                            SectionHeader(section.hdr_title, section.hdr_align)
                        } else {
                            SectionHeader(section.hdr_title, "center")
                        }
                        objects.add(hdr)
                    }
                    val elements = section.elements
                    if (elements != null) {
                        for (element in elements) {
                            objects.add(element)
                        }
                    }
                    if (section.ftr_title != null) {
                        objects.add(SectionFooter(section.ftr_title))
                    }
                }
            }
        }
    }

    fun getDynamicMenuRow(position: Int): DynamicMenuRow {
        return objects[position]
    }

    override fun getItemCount(): Int {
        return objects.size
    }

    fun getItem(position: Int): Any {
        return objects[position]
    }

    override fun getItemId(position: Int): Long {
        return objects[position].id
    }

    abstract fun getItemPosition(item: DynamicMenuRow): Int

    /**
     * Headers of both alignments map to type 0, footers to 2 and every other row to 1.
     */
    override fun getItemViewType(position: Int): Int {
        return when (objects[position].rowType) {
            DynamicMenuRow.RowType.HEADER -> TYPE_HEADER
            DynamicMenuRow.RowType.FOOTER -> TYPE_FOOTER
            else -> TYPE_ELEMENT
        }
    }

    fun getViewTypeCount(): Int {
        return CCSectionMenuAdapter.TYPE_COUNT
    }
}
