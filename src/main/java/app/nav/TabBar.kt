/*
 * Builds one tab view per ACNav cell inside a given tab bar and keeps a TabItem for each, in cell
 * order. A tab click recovers its element from the view tag, selects the matching nav position on
 * the host and runs the element's action. Selection is drawn by toggling the selected state of
 * each tab's icon and title. buildTabs must run before selectTab.
 */
package app.nav

import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.host.HostActivity
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ViewIds
import com.velvetro.acframework.data.ACActionElement
import com.velvetro.acframework.data.ACNav

class TabBar(private val host: HostActivity)
{
    companion object TabBarCompanion {
        private val tag = "ACTabBar"
    }

    private var nav: ACNav? = null
    private val tabs = ArrayList<TabItem>(5)
    private var selectedIndex: Int = 0


    /**
     * Returns the index of the first tab whose element equals ae, or -1 when none does.
     */
    fun indexOf(ae: ACActionElement): Int {
        var idx = 0
        for (t in tabs) {
            if (ae == t.element) {
                return idx
            }
            ++idx
        }
        return -1
    }

    /**
     * Clears the old tab first, then marks the new one. Both indexes must lie within tabs, so at
     * least one tab must exist, because selectedIndex starts at 0.
     */
    fun selectTab(position: Int) {
        updateTabSelection(selectedIndex, false)
        updateTabSelection(position, true)
        selectedIndex = position
    }

    fun buildTabs(acnav: ACNav, tabBarView: ViewGroup, inflater: LayoutInflater) {
        nav = acnav
        acnav.cells?.forEachIndexed { index, element ->  // for each tab
            val tabItem = inflater.inflate(LayoutIds.tabItem, tabBarView, false)

            // icon
            element.layout?.icon?.let { pi ->
                if (pi.hasIcon()) {
                    val iconTextView = tabItem.findViewById<View>(ViewIds.tabIcon) as TextView
                    val context = inflater.context
                    // The cast fails unless the inflater's context is a HostActivity, which
                    // supplies the glyph for the icon set and name.
                    val hostActivity = context as HostActivity
                    iconTextView.text = hostActivity.getIconGlyph(pi.iconset, pi.name ?: "")
                    iconTextView.typeface = pi.getTypeface(context)
                    iconTextView.visibility = View.VISIBLE
                    iconTextView.isSelected = false
                    if (pi.hasCustomColor()) {
                        iconTextView.setTextColor(Color.parseColor(pi.hTMLColor))
                    }
                }
            }

            // title
            val titleTextView = tabItem.findViewById<View>(ViewIds.tabTitle) as TextView
            titleTextView.text = element.layout?.title
            titleTextView.isSelected = false

            // The element stored as the tag is what handleTabClick reads back on a click.
            tabItem.tag = element
            tabItem.setOnClickListener { handleTabClick(it) }
            tabBarView.addView(tabItem)    // hook up to the root view
            tabs.add(TabItem(element, tabItem, index))
        }
    }

    private fun handleTabClick(v: View) {
        val ae = v.tag
        if (ae is ACActionElement) {
            val index = indexOf(ae)
            if (index >= 0) {
                host.selectNavPosition(index)
            }
            // The action runs even when the element is not found among the tabs.
            val action = ae.getAction(host)
            action.execute()
        }
    }

    private fun updateTabSelection(position: Int, selected: Boolean) {
        Log.e(tag, position.toString() + " " + selected)
        val v = tabs[position].view
        val icon = v?.findViewById<View>(ViewIds.tabIcon) as TextView
        icon.isSelected = selected
        val title = v?.findViewById<View>(ViewIds.tabTitle) as TextView
        title.isSelected = selected
    }
}
