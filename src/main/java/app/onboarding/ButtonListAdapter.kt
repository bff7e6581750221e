/*
 * Adapts a list of DALVEZOElement models into button views for a list widget. For each element,
 * getView inflates a layout chosen from its style string, then fills the icon and title and tints
 * the button's background drawable from the element's colours. The elements and the host activity
 * are fixed at construction, and the host is also relied on through the inflater's context.
 */
package app.onboarding

import android.graphics.Color
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import app.host2.CCHostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOElement

class ButtonListAdapter(
    private var ccHost: CCHostActivity,
    private var elements: List<DALVEZOElement>
) : BaseAdapter() {
    private var inflater: LayoutInflater = ccHost.layoutInflater

    private fun applyColors(layout: LinearLayout, element: DALVEZOElement) {
        // mutate() keeps colour changes from spreading to other views that share this drawable's
        // state. The background must be a StateListDrawable, otherwise the cast throws.
        val stateListDrawable = layout.background.mutate() as StateListDrawable
        val drawableContainerState = stateListDrawable.constantState
                as DrawableContainer.DrawableContainerState

        // Only the second child state is recoloured, and it must be a GradientDrawable.
        val drawable = drawableContainerState.children[1] as GradientDrawable

        //border
        if (element.style != "btn_muted")
            // This sets a 3px border in bg_color. Color.parseColor throws IllegalArgumentException
            // on a string it cannot parse.
            drawable.setStroke(3, Color.parseColor(element.bg_color))

        //background
        if (element.style != "btn_muted" && element.style != "btn_outline")
            // Outline buttons keep only the border, and muted buttons get neither border nor fill.
            drawable.setColor(Color.parseColor(element.bg_color))
    }

    private fun styleLayoutRes(element: DALVEZOElement): Int {
        // A null or unknown style falls back to the primary layout.
        return when (element.style) {
            "btn_primary" -> LayoutIds.btn_primary
            "btn_secondary" -> LayoutIds.btn_secondary
            "btn_accent" -> LayoutIds.btn_accent
            "btn_outline" -> LayoutIds.btn_outline
            "btn_muted" -> LayoutIds.btn_muted
            else -> LayoutIds.btn_primary
        }
    }

    override fun getCount(): Int {
        return elements.size
    }

    override fun getItem(position: Int): Any {
        return elements[position]
    }

    override fun getItemId(position: Int): Long {
        // The id comes from the title's hash. A null title gives 0, so elements with equal or null
        // titles share ids.
        return elements[position].title?.hashCode()?.toLong() ?: 0
    }

    fun getElement(position: Int): DALVEZOElement {
        return elements[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val element = getElement(position)
        // A fresh view is inflated on every call, and convertView is never reused. With a null
        // parent, the layout params from the XML root are not applied.
        val view = inflater.inflate(styleLayoutRes(element), null)
        // The default is written back into the shared model, so applyColors and later calls see
        // "btn_primary" instead of null.
        element.style = (element.style ?: "btn_primary")

        //add style attributes to layout
        val title = view.findViewById<TextView>(ResIds.btnTitle)
        val icon = view.findViewById<TextView>(ResIds.btnIcon)
        val btnLayout = view.findViewById<LinearLayout>(ResIds.btnLayout)
        if (element.bg_color != null)
            applyColors(btnLayout, element)

        // An icon needs both a name and a font. The glyph lookup requires the inflater's context
        // to be a CCHostActivity, or the cast throws.
        if (element.icon?.name != null && element.icon?.font_name != null) {
            icon.text = (this.inflater.context as CCHostActivity)
                .getIconGlyph(element.icon!!.getIconset(), element.icon!!.name!!)
            icon.typeface = element.icon!!.getTypeface(inflater.context)
            if (element.fg_color != null)
                icon.setTextColor(Color.parseColor(element.fg_color))
        } else {
            // GONE removes the icon's space entirely, so the title takes the whole button.
            icon.visibility = View.GONE
        }

        if (element.title != null) {
            title.text = element.title
            if (element.fg_color != null)
                title.setTextColor(Color.parseColor(element.fg_color))
        } else {
            title.visibility = View.GONE
        }
        return view
    }

    companion object
}
