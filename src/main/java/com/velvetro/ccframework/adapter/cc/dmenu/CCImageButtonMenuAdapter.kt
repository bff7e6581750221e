/*
 * Shows the rows of a DALVEZOMenu in a RecyclerView as two kinds of row: section headers and
 * footers as a titled row, and elements as an image. getItemViewType picks the kind from each
 * row's class. onCreateViewHolder inflates the matching layout and gives it a click callback that
 * turns the adapter position back into a row through getItem. onBindViewHolder then fills that
 * holder. Element images are loaded through the host's getDalveZo() using the element's bg_img_def
 * id, and rows come from the inherited objects list.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelrolin.myach.R.color as AppColors
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOElement
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOMenu

class CCImageButtonMenuAdapter(menu: DALVEZOMenu, ccHost: CCHostActivity, override val onItemClicked: (DynamicMenuRow) -> Unit)
    : CCSectionMenuAdapter(menu,ccHost, onItemClicked) {

    companion object {
        /**
         * Keeps the first 23 characters of the simple name, so "CCImageButtonMenuAdapter" (24
         * characters) becomes the tag "CCImageButtonMenuAdapte".
         */
        private val TAG: String = CCImageButtonMenuAdapter::class.java.simpleName.substring(0, 23)
    }

    override fun getItemPosition(item: DynamicMenuRow): Int {
        // Finds the row by equality, so the first equal row wins, and a row that is not in the
        // list gives -1.
        return objects.indexOf(item)
    }

    // View types: 0 = section header / footer row, 1 = image button row
    override fun getItemViewType(position: Int): Int {
        // Headers and footers share view type 0, and DALVEZOElement rows use type 1. Any other
        // object is logged and also gets type 1, so every position maps to a holder that
        // onCreateViewHolder can build.
        val obj = getItem(position)
        if (obj is CCSectionMenuAdapter.SectionHeader) {
            return 0
        } else if (obj is CCSectionMenuAdapter.SectionFooter) {
            return 0
        } else if (obj is DALVEZOElement) {
            return 1
        } else {
          Log.e(TAG, "getConvertView():: obj type not found, returning row layot")
            return 1
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val obj = getItem(position)
        // Dispatches on the holder's view type rather than on the object's class, so each cast
        // matches the holder class that onCreateViewHolder built for that type.
        when (holder.itemViewType) {
            0 -> {
                val vh = holder as ACRowButtonMenuViewHolder
                // Any object other than a header or footer clears the title, so a recycled holder
                // never keeps the text of an earlier row.
                when(obj) {
                    is CCSectionMenuAdapter.SectionHeader -> vh.title.text = obj.hdr_title ?: ""
                    is CCSectionMenuAdapter.SectionFooter -> vh.title.text = obj.ftr_title ?: ""
                    else -> vh.title.text = ""
                }
            }
            1 -> {
                val vh = holder as ACRowImageButtonViewHolder
                // A non-element object under type 1 leaves the holder untouched, so the recycled
                // view keeps whatever it last showed.
                if (obj is DALVEZOElement) {

                    if (obj.bg_img_def != null) {
                        vh.image.visibility = View.VISIBLE

                        // The image id is turned into its string form, which is the key handed to
                        // loadImage.
                        val imgID: String = obj.bg_img_def!!.iid.toString()
                        val isLoaded = ccHost.getDalveZo()?.loadImage(
                            imgID,
                            vh.image
                        )
                        // isLoaded is null when dalveZo is null; both null and false show the
                        // placeholder colour instead of an image.
                        if (isLoaded != true) {
                            vh.image.setBackgroundColor(ContextCompat.getColor(ccHost, AppColors.imagePlaceholder))
                        }
                    } else {
                        // Both the drawable and the placeholder background are cleared before
                        // hiding, so a recycled holder drops the previous element's image; GONE
                        // also removes the view from layout.
                        vh.image.setImageDrawable(null)
                        vh.image.background = null
                        vh.image.visibility = View.GONE
                    }

                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only 0 inflates the section layout; 1 and any other value use the image button layout,
        // while getItemViewType itself returns only 0 or 1.
        when (viewType) {
            0 -> {
                val rowView: View = inflater.inflate(LayoutIds.menuSectionRow, parent, false)
                // Clicks on header or footer rows pass the row as a DynamicMenuRow, while image
                // rows cast it to DALVEZOElement.
                return ACRowButtonMenuViewHolder(rowView) { position -> onItemClicked(getItem(position) as DynamicMenuRow) }
            }
            1 -> {
                val rowView: View = inflater.inflate(LayoutIds.menuImageButtonRow, parent, false)
                // The clicked row must be a DALVEZOElement, because any other object at this
                // position, such as one logged as unknown in getItemViewType, makes the cast
                // throw.
                return ACRowImageButtonViewHolder(rowView) { position -> onItemClicked(getItem(position) as DALVEZOElement) }
            }
            else -> {
                val rowView: View = inflater.inflate(LayoutIds.menuImageButtonRow, parent, false)
                return ACRowImageButtonViewHolder(rowView) { position -> onItemClicked(getItem(position) as DALVEZOElement) }
            }
        }
    }

    /**
     * Looks up the image view once by its id; clicks report adapterPosition and are dropped while
     * it is NO_POSITION, for example after the row has been removed.
     */
    inner class ACRowImageButtonViewHolder(itemView: View, onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(ResIds.buttonImage)

        init {
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClicked(adapterPosition)
            }
        }
    }

    /**
     * Same click handling as the image holder, but it holds the title view used for section header
     * and footer rows.
     */
    inner class ACRowButtonMenuViewHolder(itemView: View, onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(ResIds.buttonTitle)

        init {
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClicked(adapterPosition)
            }
        }
    }

}
