/*
 * Shows the elements of the menu's first section as a grid of tiles, and other sections are
 * ignored. Each tile binds an icon glyph, then either a rounded background image or a tinted tile
 * background, then the title. A click on a tile reports its adapter position from the holder. The
 * adapter maps that position back to an element before calling the click callback.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.RecyclerView

import com.velvetro.ccframework.dalvezo.model.view.DALVEZOElement
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOMenu

import com.pelrolin.myach.R.color as AppColors
import app.host2.DrawableIds
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds

class CCTileMenuMainAdapter(
    menu: DALVEZOMenu, private val ccHost: CCHostActivity,
    private val onItemClicked: (DALVEZOElement) -> Unit
) : RecyclerView.Adapter<CCTileMenuMainAdapter.CCTileViewHolder>() {

    companion object {
        protected const val TAG: String = "CCTileMenuMainAdapter"
    }

    private val mElements: List<DALVEZOElement>
    private val inflater: LayoutInflater = ccHost.layoutInflater

    init {
        // Fixed at construction: empty when sections or the first section's elements are null, and
        // a non-null sections list must hold at least one entry because get(0) is called on it.
        mElements = menu.sections?.get(0)?.elements ?: listOf()
    }

    class CCTileViewHolder(
        itemView: View,
        onItemClicked: (position: Int) -> Unit
    ) :
        RecyclerView.ViewHolder(itemView) {
        val iconView: TextView = itemView.findViewById(
            ResIds.grid_item_icon_text
        )
        val imageView : ImageView = itemView.findViewById(
            ResIds.grid_item_icon_img
        )
        val titleView = itemView.findViewById<TextView>(
            ResIds.grid_item_title
        )
        /**
         * adapterPosition can be NO_POSITION (-1) while the item is being removed; such clicks are
         * ignored.
         */
        init {
            // Set once per holder, so the position is read at click time rather than captured at
            // bind.
            itemView.setOnClickListener {
                with(adapterPosition) {
                    if (this != RecyclerView.NO_POSITION) onItemClicked(this)
                }
            }
        }
    }

    fun getElement(position: Int): DALVEZOElement = mElements[position]

    override fun getItemCount(): Int = mElements.size

    override fun onBindViewHolder(holder: CCTileViewHolder, i: Int) {
        val el = mElements[i]
        // An icon is drawn only when icon, name and font name are all set; otherwise the glyph
        // text is cleared.
        if ((el.icon != null)&&(el.icon!!.name!=null)&&(el.icon!!.font_name!=null)) {
            holder.iconView.visibility = View.VISIBLE
            holder.iconView.text = (inflater.context as CCHostActivity).getIconGlyph(
                el.icon!!.getIconset(),
                el.icon!!.name!!
            )
            holder.iconView.typeface = el.icon!!.getTypeface(inflater.context)
            if (el.icon!!.color != null)
                // Color.parseColor throws IllegalArgumentException on strings it cannot parse.
                holder.iconView.setTextColor(Color.parseColor(el.icon!!.color!!))
        } else {
            holder.iconView.text = ""
        }
        // The color is cleared on the element itself, so it stays null on every later bind of this
        // element too.
        if ((el.bg_img_def != null)&&(el.bg_color != null)) {
            // image has priority if both are set
            el.bg_color = null
        }
        if (el.bg_img_def != null) {
            holder.imageView.visibility = View.VISIBLE
            // The key is "iid.ext", so iid 7 and ext "png" give "7.png"; when getDalveZo returns
            // null, bm is null.
            val bm = ccHost.getDalveZo()?.getImage("${el.bg_img_def?.iid}.${el.bg_img_def?.ext}")
            val roundedBmDrawable = RoundedBitmapDrawableFactory.create(inflater.context.resources,bm)
            // The radius is in pixels.
            roundedBmDrawable.cornerRadius = 10.0F
            holder.imageView.setImageDrawable(roundedBmDrawable)
        }
        else {
            // Clears any image left by the holder's previous tile.
            holder.imageView.setImageDrawable(null)
            if (el.bg_color != null) {
                holder.iconView.visibility = View.VISIBLE
                val bgr = ContextCompat.getDrawable(inflater.context, DrawableIds.tileBackground)
                // mutate keeps the color filter from spreading to other drawables loaded from the
                // same resource.
                bgr?.mutate()
                bgr?.colorFilter =
                        PorterDuffColorFilter(Color.parseColor(el.bg_color!!), PorterDuff.Mode.SRC_OVER)
                holder.iconView.background = bgr
            } else {
                // Without an image or a color, tiles are tinted with the app accent color.
                holder.iconView.visibility = View.VISIBLE
                val bgr = ContextCompat.getDrawable(inflater.context, DrawableIds.tileBackground)
                bgr?.mutate()
                bgr?.colorFilter = PorterDuffColorFilter(
                    ContextCompat.getColor(
                        ccHost, AppColors.accent
                    ), PorterDuff.Mode.SRC_OVER
                )
                holder.iconView.background = bgr
            }
        }
        holder.titleView.text = el.title
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CCTileViewHolder =
        CCTileViewHolder(
            inflater.inflate(
                LayoutIds.tileItem,
                parent, false
            )
        ) { position ->
            onItemClicked(mElements[position])
        }
}
