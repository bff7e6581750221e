/*
 * Shows a DALVEZOMenu as a list of buttons, with a header icon and button that reorder the host's
 * back stack. setMenu has to be called before onCreateView, because the stored menu is read only
 * while the view is built. The menu's view_def name picks the adapter. Picking an element runs its
 * action and logs a select_from_dynamic_menu event. onStart records a screen view under the menu
 * title, and onResume asks the host for its onboarding overlay.
 */
package app.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velvetro.ccframework.adapter.cc.dmenu.CCButtonMenuAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCImageButtonMenuAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCSectionMenuAdapter
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOElement
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOMenu
import com.velvetro.ccframework.fragment.BaseCcFragment

import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds

public class ButtonMenuFragment : BaseCcFragment() {

	private var menu: DALVEZOMenu? = null
	private var menuIcon: TextView? = null
	private var adapter: CCSectionMenuAdapter? = null
	private var menuButton: LinearLayout? = null
	private var recyclerView: RecyclerView? = null

	companion object {

		/**
		 * Null parameter values are sent as empty strings, so firebaseEvent gets only non-null
		 * values; for example "item" to null goes out as "item" to "".
		 */
		fun logEvent(
			receiver: ButtonMenuFragment,
			event: String,
			vararg params: Pair<String, String?>
		): Unit {
			receiver.firebaseEvent(event, *params.map { it.first to (it.second ?: "") }.toTypedArray())
		}
		/**
		 * The clicked view is not used, and nothing happens when ccHost is null.
		 */
		private fun onMenuButtonClick(receiver: ButtonMenuFragment, view: View): Unit {
			receiver.ccHost?.reorderBackStack()
		}
	}

	fun setMenu(menu: DALVEZOMenu?): Unit {
		this.menu = menu
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		super.onCreateView(inflater, container, savedInstanceState)
		val view = inflater.inflate(LayoutIds.buttonMenu, container, false)
		// A missing menu or a null title leaves the title empty.
		this.title = menu?.title ?: ""
		this.menuIcon = view.findViewById(ResIds.menuIcon)
		this.menuButton = view.findViewById(ResIds.menuButton)
		this.recyclerView = view.findViewById(ResIds.menuList)
		if (this.menuIcon != null) {
			this.menuIcon?.typeface = this.ccHost?.iconTypefaces?.getTypeface("fontawesome")
		}
		if (this.menuIcon != null) {
			this.menuIcon?.text = this.ccHost?.getIconGlyph(2000, "fa-th")
		}
		if (this.menuButton != null) {
			this.menuButton?.setOnClickListener { clickedView -> onMenuButtonClick(this, clickedView) }
		}
		// Without a menu or a host, the icon and click listener are already set but the list gets
		// no adapter.
		val menu = this.menu ?: return view
		val ccHost = this.ccHost ?: return view
		// Only the exact name "CCImageButtonMenu" selects image buttons; a null view_def or any
		// other name falls to plain buttons.
		if ((menu.view_def?.name ?: null) == "CCImageButtonMenu") {
			this.adapter = CCImageButtonMenuAdapter(menu, ccHost) { item ->
				if (item is DALVEZOElement) {
                    // Items that are not DALVEZOElement are ignored: no action runs and nothing is
                    // logged.
                    val action = item.makeCCAction(ccHost)
					action.getSubclassAction().execute()
					// The section is always logged as an empty string, since this menu does no
					// header lookup.
					logEvent(this, "select_from_dynamic_menu", "menu_title" to menu.title, "section" to "", "item" to item.title)
				}
			}
		} else {
			this.adapter = CCButtonMenuAdapter(menu, ccHost) { item ->
				if (item is DALVEZOElement) {
                    val action = item.makeCCAction(ccHost)
					action.getSubclassAction().execute()
					logEvent(this, "select_from_dynamic_menu", "menu_title" to menu.title, "section" to "", "item" to item.title)
				}
			}
		}
		// Reached only when both menu and host exist, so the adapter is set once per created view.
		this.recyclerView?.adapter = adapter
		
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
		this.firebaseScreenView(this.menu?.title ?: null)
	}
}
