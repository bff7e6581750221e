/*
 * Feeds a RecyclerView with a button-style menu built on CCSectionMenuAdapter. Section headers and
 * footers become view type 0, a plain title button. DALVEZOElement rows become type 1, an image
 * button with a title, an optional subtitle, an icon and a background. The adapter is built either
 * from a DALVEZOMenu through the superclass or from a flat element list. getItemViewType picks the
 * layout that onCreateViewHolder inflates and onBindViewHolder fills, and each click maps the
 * adapter position back to its objects entry for onItemClicked.
 */
package com.velvetro.ccframework.adapter.cc.dmenu

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.host2.CCHostActivity
import com.velvetro.ccframework.R
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOElement
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOMenu

class CCButtonMenuAdapter: CCSectionMenuAdapter {

  constructor(menu: DALVEZOMenu, ccHost: CCHostActivity, onItemClicked: (DynamicMenuRow) -> Unit): super(menu, ccHost, onItemClicked)

  /**
   * The superclass gets an empty menu, then objects is replaced by a fresh list holding the links
   * in order; null links leave the list empty.
   */
  constructor(links: List<DALVEZOElement>?, ccHost: CCHostActivity, onItemClicked: (DynamicMenuRow) -> Unit):super(DALVEZOMenu(), ccHost, onItemClicked) {
    this.ccHost = ccHost
    this.objects = ArrayList<DynamicMenuRow>()
    if(links != null) {
      for (l in links) {
        objects.add(l)
      }
    }
  }
  override fun getItemPosition(item: DynamicMenuRow): Int {
    TODO("Not yet implemented")
  }

  companion object {
    private const val TAG = "CCButtonMenuAdapter"
  }

  /**
   * Footers share type 0 with headers, and any unrecognised row falls back to type 1 after
   * logging.
   */
  override fun getItemViewType(position: Int): Int {
    val `object`: Any = getItem(position)
    return if (`object` is SectionHeader) {
      0
    } else if (`object` is DALVEZOElement) {
      1
    } else if (`object` is SectionFooter) {
      0
    } else {
      Log.e(TAG, "getItemViewType():: obj type not found, returning row layout")
      1
    }
  }

  inner class ACRowButtonMenuViewHolder(itemView: View, onItemClicked: (Int) -> Unit): RecyclerView.ViewHolder(itemView) {
    val title: TextView

    init {
      title = itemView.findViewById(R.id.row_title)
      // The position is checked because adapterPosition is NO_POSITION while the row is being
      // removed or laid out, and such clicks are dropped.
      itemView.setOnClickListener{if (adapterPosition != RecyclerView.NO_POSITION) onItemClicked.invoke(adapterPosition)}
    }
  }



  inner class ACRowImageButtonViewHolder(itemView: View,
                                         onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {

    val textContainerOneLine: LinearLayout
    val textContainerTwoLines: LinearLayout
    /**
     * These are set during binding because which TextView holds the title depends on whether the
     * row has a subtitle.
     */
    var titleView : TextView? = null
    var subtitleView : TextView? = null
    val image: ImageView
    val iconView: TextView

    init {
      image = itemView.findViewById(R.id.row_image)
      iconView = itemView.findViewById(R.id.row_icon)
      textContainerOneLine = itemView.findViewById(R.id.row_text_one_line)
      textContainerTwoLines = itemView.findViewById(R.id.row_text_two_lines)

      itemView.setOnClickListener{if (adapterPosition != RecyclerView.NO_POSITION) onItemClicked.invoke(adapterPosition)}
    }
  }

  /**
   * At the icon step this context is cast to CCHostActivity to look up icon glyphs.
   */
  private val inflaterContext: Context
    get() = inflater.context

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

    return when (viewType) {
      0-> {
        val view = inflater.inflate(R.layout.row_button_menu, parent, false)
        // The click lambda indexes objects with the adapter position, so objects must stay in the
        // same order getItem uses.
        ACRowButtonMenuViewHolder(view) { i -> onItemClicked(objects[i]) }
      }

      1-> {
        val view = inflater.inflate(R.layout.row_image_button, parent, false)
        ACRowImageButtonViewHolder(view) { i -> onItemClicked(objects[i])}
      }

      else -> {
        // getItemViewType here only yields 0 or 1, so this branch repeats the type 1 layout.
        val view = inflater.inflate(R.layout.row_image_button, parent, false)
        ACRowImageButtonViewHolder(view) { i -> onItemClicked(objects[i])}
      }
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    val item = getItem(position)

    when (holder.itemViewType) {
      0 -> {
        val h = holder as ACRowButtonMenuViewHolder


        h.title.text = when (item) {
          is SectionFooter -> {
            item.ftr_title ?: ""
          }

          is SectionHeader -> {
            item.hdr_title ?: ""
          }

          else -> {
            ""
          }
        }
      }

      1 -> {
        val h = holder as ACRowImageButtonViewHolder

        // A type 1 holder whose item is not a DALVEZOElement is left unbound.
        if(item is DALVEZOElement) {
          val el = item

          // Both containers' visibility is set in each branch because recycled holders keep the
          // state of their earlier row; a subtitle such as "Open now" selects the two-line
          // container.
          if(el.subtitle != null) {
            //we need 2 lines
            Log.e(TAG, "Should be adding subtext: ${el.subtitle}")

            h.textContainerOneLine.visibility = View.GONE
            h.textContainerTwoLines.visibility = View.VISIBLE

            h.titleView = h.itemView.findViewById(R.id.row_title_two_lines)
            h.subtitleView = h.itemView.findViewById(R.id.row_subtitle)
            h.subtitleView!!.text = el.subtitle

          } else {
            //just 1 line
            h.textContainerOneLine.visibility = View.VISIBLE
            h.textContainerTwoLines.visibility = View.GONE

            h.titleView = h.itemView.findViewById(R.id.row_title)
          }

          h.titleView?.text = el.title


          val icon = el.icon
          if (icon != null) {
            // The icon shows only when both name and font_name are set. Otherwise iconView
            // visibility is not touched at this step. The color must be a string Color.parseColor
            // accepts, such as "#FF0000".
            if(icon.name != null && icon.font_name != null) {
              h.iconView.visibility = View.VISIBLE
              h.iconView.text = (inflaterContext as CCHostActivity).getIconGlyph(icon.getIconset(), icon.name!!)
              h.iconView.typeface = icon.getTypeface(ccHost)
              if (icon.color != null) {
                Log.d(TAG, "Color is " + icon.color)
                h.iconView.setTextColor(Color.parseColor(icon.color))
              }
            }
          }


          // A reused holder hides the image of its earlier row unless this row has one.
          h.image.visibility = View.GONE
          // Background precedence is bg_img_def, then bg_color, then default_bg. The image branch
          // tints iconView with accent before loading and switches to default_bg only when
          // loadImage returns false.
          if (el.bg_img_def != null) {
            h.image.visibility = View.VISIBLE
            h.iconView.setBackgroundColor(ContextCompat.getColor(ccHost, R.color.accent))

            // A missing image id is passed as "0"; a null dalveZo yields null, which keeps the
            // accent background.
            val built = ccHost.getDalveZo()?.loadImage(el.bg_img_def?.iid?.toString() ?: "0", h.image)
            if (built == false) {
              h.iconView.setBackgroundColor(ContextCompat.getColor(ccHost, R.color.default_bg))
            }
          } else if (el.bg_color != null) {
            h.iconView.visibility = View.VISIBLE
            // bg_color must be in a format Color.parseColor accepts, for example "#336699".
            val color = Color.parseColor(el.bg_color)
            h.iconView.setBackgroundColor(color)
          } else {
            h.iconView.visibility = View.VISIBLE
            h.iconView.setBackgroundColor(ContextCompat.getColor(ccHost, R.color.default_bg))
          }
        }

      }
    }
  }
}
