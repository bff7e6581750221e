/*
 * Binds action rows in a list: each row shows the element's layout title, tinted by whether the
 * element is selected, and an optional icon glyph drawn from the hosting activity's icon fonts.
 * Rows are recycled, so every bind sets the text, the color and the icon's visibility afresh.
 */
package com.velvetro.acframework.data

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.host.HostActivity
import com.velvetro.acframework.R

class ActionElementAdapter(private val inflater: LayoutInflater) : ElementAdapter(inflater) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var view = convertView
        if (view == null) {
            view = inflater.inflate(R.layout.action_item, null)
        }
        val bannerElement = getElement(position)
        // When no element exists at this position, the view is returned without binding.
        if (bannerElement != null) {
            val title = view!!.findViewById<TextView>(R.id.title)
            title.text = bannerElement.layout?.title

            val color = if (bannerElement.isSelected) {
                R.color.selected
            } else {
                R.color.unselected
            }
            title.setTextColor(ContextCompat.getColor(inflater.context, color))

            val icon = bannerElement.layout?.icon
            if (icon != null && icon.hasIcon()) {
                val glyph = view.findViewById<TextView>(R.id.icon)
                // The inflater's context must be a HostActivity, otherwise this cast throws
                // ClassCastException.
                val host = inflater.context as HostActivity
                val name = icon.name

                glyph.text = host.getIconGlyph(icon.iconset, name ?: "")
                glyph.typeface = icon.getTypeface(inflater.context)
                // Rows without an icon hide this view again, so a recycled row drops an earlier
                // glyph.
                glyph.visibility = View.VISIBLE

                // A custom icon color overrides the selection tint for the glyph only, while the
                // title keeps the selection color. Color.parseColor throws
                // IllegalArgumentException on a string it cannot read.
                val newColor = if (icon.hasCustomColor()) {
                    Color.parseColor(icon.hTMLColor)
                } else {
                    val colorIdx = if (bannerElement.isSelected) {
                        R.color.selected
                    } else {
                        R.color.unselected
                    }
                    ContextCompat.getColor(inflater.context, colorIdx)
                }
                glyph.setTextColor(newColor)
            } else {
                view.findViewById<TextView>(R.id.icon).visibility = View.GONE
            }
        }
        return view
    }
}
