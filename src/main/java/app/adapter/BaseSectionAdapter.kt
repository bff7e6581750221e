package app.adapter

import app.adapters.BaseInflaterAdapter
import app.host.HostActivity

/**
 * Base of the sectioned lists: header rows (isHeader) have view type 0, all other rows type 1.
 * Subclasses make and bind the views for both types.
 */
abstract class BaseSectionAdapter(host: HostActivity, onItemClicked: (ListItem) -> Unit) : BaseInflaterAdapter(host.layoutInflater) {

    protected val acHost: HostActivity = host

    /**
     * Must agree with the viewType check subclasses use in onCreateViewHolder: 0 for header rows,
     * 1 for all others.
     */
    override fun getItemViewType(position: Int): Int {
        return if (getItem(position).isHeader) 0 else 1
    }

    /**
     * Replaces the rows with the given ones.
     */
    open fun submitList(items: MutableList<ListItem>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Appends a header row with the given title.
     */
    fun addSectionHeader(title: String) {
        // Header rows get id 0. No notify is sent, so the row shows only after the next submitList
        // or notify call.
        items.add(ListItem(title, 0, true))
    }

    /**
     * Appends a header row with the given title that also names an icon (for example
     * "fa-exclamation-triangle") in its imageName.
     */
    fun addIconSectionHeader(title: String, iconName: String) {
        val header = ListItem(title, 0, true)
        header.imageName = iconName
        items.add(header)
    }
}
