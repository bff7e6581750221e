/*
 * Shows a DALVEZOMenu as a vertical list with dividers, plus a header icon and button that reorder
 * the host's back stack. The adapter kind comes from showViewAction's view name:
 * "CCSelectableContactMenu" gives a selectable contact adapter, and any other name gives a plain
 * list adapter. If building the adapter throws, a plain list adapter is used instead. Each item
 * callback runs the item's action, then scans back from the item's row to the nearest left-aligned
 * section header and logs that title as the section. onStart also hides the host's action icon,
 * which ButtonMenuFragment does not do.
 */
package app.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DividerItemDecoration

import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.adapter.cc.dmenu.CCListMenuAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCSectionMenuAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCSelectableContactMenuAdapter
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOElement
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOMenu
import com.velvetro.ccframework.fragment.BaseCcFragment

import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds

public open class ListMenuFragment : BaseCcFragment() {

	private var menu: DALVEZOMenu? = null
	private var menuIcon: TextView? = null
	private var menuButton: LinearLayout? = null
	private var recyclerView: RecyclerView? = null
	/**
	 * This field is assigned either adapter kind, so CCSelectableContactMenuAdapter must be a
	 * CCListMenuAdapter; callbacks use an is-check to tell the two kinds apart.
	 */
	private var adapter: CCListMenuAdapter? = null

	companion object {

		fun logEvent(
			receiver: ListMenuFragment,
			event: String,
			vararg params: Pair<String, String?>
		): Unit {
			receiver.firebaseEvent(event, *params.map { it.first to (it.second ?: "") }.toTypedArray())
		}
		private fun onMenuButtonClick(receiver: ListMenuFragment, view: View): Unit {
			receiver.ccHost?.reorderBackStack()
		}
	}

	/**
	 * Callbacks read the adapter through this getter when an item is clicked, not when the adapter
	 * is built, so they see the adapter after it has been assigned.
	 */
	fun getAdapter(): CCListMenuAdapter? {
		return this.adapter
	}

	fun setMenu(menu: DALVEZOMenu?): Unit {
		this.menu = menu
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		super.onCreateView(inflater, container, savedInstanceState)
		val view = inflater.inflate(LayoutIds.listMenu, container, false)
		this.title = menu?.title ?: ""
		this.menuIcon = view.findViewById(ResIds.menuIcon)
		this.menuButton = view.findViewById(ResIds.menuButton)
		this.recyclerView = view.findViewById(ResIds.menuList)
		// Without a host or a menu, no adapter or divider is set, but the icon and button wiring
		// further down still runs.
		val ccHost = this.ccHost
		if (ccHost != null) {
			val menu = this.menu
			if (menu != null) {
				// A throw while building either adapter kind is caught below, and the fallback
				// uses the same item callback.
				try {
					// The adapter is chosen from showViewAction's view, not from the menu's
					// view_def as in ButtonMenuFragment.
					this.adapter = if ((this.showViewAction?.view ?: null) == "CCSelectableContactMenu") CCSelectableContactMenuAdapter(menu, ccHost) { item ->
						val itemPosition = this.getAdapter()?.getItemPosition(item) ?: 0
						if (item is DALVEZOElement) {
                            val action = item.makeCCAction(ccHost).getSubclassAction()

							// When both checks pass, the action gets the title of the
							// showViewAction that opened this menu; a null title is copied as
							// null.
							if ((this.getAdapter() is CCSelectableContactMenuAdapter) && (action is ACShowViewAction)) {
								action.title = this.showViewAction?.title ?: null
							}
							// The action runs before the section lookup and the log call.
							action.execute()
							// Title of the nearest left-aligned section header above the item
							var sectionTitle: String? = null
							// The scan walks from the item's own row down to 0, skips headers that
							// are not left-aligned, and stops at the first left one. For example,
							// with rows [left "A", item, centered "B", item], a click on row 3
							// checks 3, then 2 (skipped), then 1, then 0, and logs "A". With no
							// match, the section is null and is logged as "".
							for (i in itemPosition downTo 0) {
								val o = this.getAdapter()?.getItem(i)
								if (o is CCSectionMenuAdapter.SectionHeader) {
									if (o.hdr_align == "left") {
										sectionTitle = o.hdr_title
										break
									}
								}
							}
							logEvent(this, "select_from_dynamic_menu", "menu_title" to menu.title, "section" to sectionTitle, "item" to item.title)
						}
					} else CCListMenuAdapter(menu, ccHost) { item ->
						val itemPosition = this.getAdapter()?.getItemPosition(item) ?: 0
						if (item is DALVEZOElement) {
                            val action = item.makeCCAction(ccHost).getSubclassAction()

							if ((this.getAdapter() is CCSelectableContactMenuAdapter) && (action is ACShowViewAction)) {
								action.title = this.showViewAction?.title ?: null
							}
							action.execute()
							// Title of the nearest left-aligned section header above the item
							var sectionTitle: String? = null
							for (i in itemPosition downTo 0) {
								val o = this.getAdapter()?.getItem(i)
								if (o is CCSectionMenuAdapter.SectionHeader) {
									if (o.hdr_align == "left") {
										sectionTitle = o.hdr_title
										break
									}
								}
							}
							logEvent(this, "select_from_dynamic_menu", "menu_title" to menu.title, "section" to sectionTitle, "item" to item.title)
						}
					}
				} catch (e: Exception) {
					// This fallback always builds the plain list adapter, whatever showViewAction
					// names.
					this.adapter = CCListMenuAdapter(menu, ccHost) { item ->
						val itemPosition = this.getAdapter()?.getItemPosition(item) ?: 0
						if (item is DALVEZOElement) {
                            val action = item.makeCCAction(ccHost).getSubclassAction()

							if ((this.getAdapter() is CCSelectableContactMenuAdapter) && (action is ACShowViewAction)) {
								action.title = this.showViewAction?.title ?: null
							}
							action.execute()
							// Title of the nearest left-aligned section header above the item
							var sectionTitle: String? = null
							for (i in itemPosition downTo 0) {
								val o = this.getAdapter()?.getItem(i)
								if (o is CCSectionMenuAdapter.SectionHeader) {
									if (o.hdr_align == "left") {
										sectionTitle = o.hdr_title
										break
									}
								}
							}
							logEvent(this, "select_from_dynamic_menu", "menu_title" to menu.title, "section" to sectionTitle, "item" to item.title)
						}
					}
				}
				this.recyclerView?.adapter = adapter
				// The value 1 is DividerItemDecoration.VERTICAL, so dividers are drawn between
				// rows.
				this.recyclerView?.addItemDecoration(DividerItemDecoration(this.getContext(), 1))
			}
		}
		// This runs whether or not an adapter was built.
		if (this.menuIcon != null) {
			this.menuIcon?.typeface = this.ccHost?.iconTypefaces?.getTypeface("fontawesome")
		}
		if (this.menuIcon != null) {
			this.menuIcon?.text = this.ccHost?.getIconGlyph(2000, "fa-th")
		}
		if (this.menuButton != null) {
			this.menuButton?.setOnClickListener { clickedView -> onMenuButtonClick(this, clickedView) }
		}
		
		return view
	}

	override fun onResume() : Unit {
		super.onResume()
		if (this.ccHost != null) {
			this.ccHost?.showOnboardingOverlay()
		}
	}

	override fun onStart() : Unit {
		super.onStart()
		// The action icon is hidden before the screen view is recorded under the menu title, or
		// under null when there is no title.
		this.ccHost?.hideActionIcon()
        this.firebaseScreenView(this.menu?.title ?: null)
	}
}
