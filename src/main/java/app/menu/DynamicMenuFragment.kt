/*
 * Shows a menu's elements as a list and opens a special-topic screen when one is tapped. The menu
 * must be passed to setMenu before the view is built, because onCreateView reads it once to set
 * the title and build the list adapter. A tap starts a coroutine tied to the view's lifecycle that
 * looks up the topic through the host's locale helper while a loading dialog is shown. The
 * coroutine then hands a show-view action to a new SpecialTopicFragment, which is pushed onto the
 * host's navigation.
 */
package app.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.miteren.SpecialTopicFragment
import app.host2.R
import app.nav.NavAnimations
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.BaseFragment
import com.velvetro.ccframework.adapter.cc.dmenu.CCListMenuAdapter
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOElement
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOMenu
import com.velvetro.ccframework.fragment.BaseCcFragment
import kotlinx.coroutines.launch

class DynamicMenuFragment : BaseCcFragment() {
    private var menu: DALVEZOMenu? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: CCListMenuAdapter? = null
    private var iconView: TextView? = null
    private var contentLayout: LinearLayout? = null
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // An unset menu gives an empty title rather than null.
        val title = if(menu != null) menu?.title else ""
        this.title = title?: ""

        val view = inflater.inflate(R.layout.fragment_dynamic_menu, container, false)
        initializeViews(view)

        // The adapter is only created when both the host and the menu are present. Otherwise the
        // list has no adapter and shows nothing.
        ccHost?.let { host ->
            menu?.let { mu ->
                adapter = CCListMenuAdapter(mu, host) { result ->
                    if (result is DALVEZOElement) {
                        // With no context there is no dialog, and the later dismiss does nothing.
                        val dialog = context?.let { host.createLoadingDialog(it) }
                        // The coroutine is cancelled if the view is destroyed, so a late lookup
                        // does not navigate from a dead screen.
                        viewLifecycleOwner.lifecycleScope.launch {
                            // The element's last "resource" value is the id of the special topic to open
                            var resource = "0"
                            // Every value is scanned, so a later "resource" entry overrides an
                            // earlier one. If there is no such entry, or its value is null, the id
                            // stays "0".
                            for (value in result.values) {
                                if (value.name == "resource") {
                                    resource = value.value ?: "0"
                                }
                            }
                            val specialTopic = host.getLocaleHelper()?.getSpecialTopic(resource)
                            // The dialog is closed once the lookup returns, before navigation
                            // starts.
                            dialog?.dismiss()
                            // The action carries the template and the topic's title. It is built
                            // first so that also can hand it to the new fragment as
                            // showViewAction.
                            ACShowViewAction(host)
                                    .apply {
                                        template = "specialtopic"
                                        this.title = specialTopic?.title
                                    }
                                    .also {
                                        // The page title is the topic's id, not its title. Both
                                        // are null when the lookup finds nothing.
                                        host.navigateTo(SpecialTopicFragment().apply {
                                            setPageTitle(specialTopic?.id)
                                            setSubtitle("specialtopic-st")
                                            setVisibilityTiming(false, false)
                                            setAnalyticsScreen(host.getString(R.string.screen_special_topics))
                                            showViewAction = it
                                        }, NavAnimations(BaseFragment.NavMode.PUSH))
                                    }
                        }
                    }
                }
                recyclerView?.let {
                    it.setAdapter(adapter)
                }
            }
        }
        iconView?.typeface = ccHost?.iconTypefaces?.getTypeface("fontawesome")
        iconView?.text = ccHost?.getIconGlyph(2000, "fa-th")
        // Tapping the content area reorders the host's back stack through onIconClick.
        contentLayout?.setOnClickListener { onIconClick(it) }
        return view
    }

    override fun onStart() {
        super.onStart()

        // The screen view is only reported once a menu has been set.
        if(menu != null)
            firebaseScreenView(menu?.title)

    }

    private fun initializeViews(view: View) {
        iconView = view.findViewById(R.id.fragmentDymenuIconId)
        contentLayout = view.findViewById(R.id.fragmentDymenuMainLid)
        recyclerView = view.findViewById(R.id.dymenuRV)
    }

    /**
     * This must be called before onCreateView, because the menu is read only while the view is
     * built.
     */
    fun setMenu(menu: DALVEZOMenu) {
        this.menu = menu
    }

    private fun onIconClick(view: View) {
        ccHost?.reorderBackStack()
    }
}
