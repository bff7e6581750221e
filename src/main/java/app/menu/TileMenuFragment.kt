/*
 * Builds the main tile menu screen from the host's menu. Section 0 supplies the top header image,
 * section 1 the bottom one, and the first element of section 2 drives an optional contact header.
 * Two adapters show the main and small tiles, and tapping a tile runs that element's action. A
 * notification listener is registered while the view exists and refreshes the caption badge with
 * the unviewed count. It is removed in onDestroyView. The lifecycle callbacks switch the host's
 * navigation icons between menu, notifications and back.
 */
package app.menu

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util2.ContactSelector
import app.util2.SelectedContact
import app.dalvezo.content.ApiContentProvider
import app.host2.CCHostActivity
import app.host2.R
import com.velvetro.acframework.data.ACNotification
import com.velvetro.acframework.data.NotificationList
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.ccframework.adapter.cc.dmenu.CCTileMenuMainAdapter
import com.velvetro.ccframework.adapter.cc.dmenu.CCTileMenuSmallAdapter
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOElement
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOMenu
import com.velvetro.ccframework.fragment.BaseCcFragment

class TileMenuFragment : BaseCcFragment() {

    /**
     * The back stack entry is identified by the fixed tag string declared below, which is also
     * used for logging.
     */
    override fun getBackstackTag(): String {
        return tag
    }

    private var menu: DALVEZOMenu? = null
    private var dataStore: ApiContentProvider? = null
    private var mainAdapter: CCTileMenuMainAdapter? = null
    private var smallAdapter: CCTileMenuSmallAdapter? = null
    private var sectionLayout: LinearLayout? = null
    private var contactLayout: RelativeLayout? = null

    private var chevronView: TextView? = null
    private var subtitleView: TextView? = null
    private var titleView: TextView? = null
    private var contactStore: ContactSelector? = null
    private var selectedContact: SelectedContact? = null
    private var contactSelector: DALVEZOElement? = null
    private val tag = "CCFragTileMenu"
    private var notificationListener: NotificationList.NotificationListener? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view: View = inflater.inflate(R.layout.fragment_uv_menu, container, false)
        menu = ccHost?.getMenu()
        title = menu?.title ?: ""
        dataStore = ccHost?.getDalveZo()
        val topImage = view.findViewById<ImageView>(R.id.fragMenuMainTopImageId)
        val mainRecyclerView = view.findViewById<RecyclerView>(R.id.fragMenuMainRecyclerviewId)
        val smallRecyclerView = view.findViewById<RecyclerView>(R.id.fragMenuMainSmallRecyclerviewId)
        val bottomImage = view.findViewById<ImageView>(R.id.fragMenuMainBottomImageId)
        sectionLayout = view.findViewById(R.id.tileSectionLid)
        contactLayout = view.findViewById(R.id.tileSectionHeader)
        subtitleView = view.findViewById(R.id.tileSectionSubtitleId)
        chevronView = view.findViewById(R.id.tileSectionChevronId)
        titleView = view.findViewById(R.id.tileSectionTitleId)
        // A missing section, or a null hdr_img, throws at the index or the !!. The catch then
        // hides the top image instead of leaving an empty slot.
        try {
            dataStore?.loadImage(Integer.toString(menu?.sections?.get(0)?.hdr_img!!), topImage)
        } catch (e: Exception) {
            e.printStackTrace()
            topImage.visibility = View.GONE
        }
        try {
            // The same fallback applies to the bottom image from section 1. Its failure is logged
            // instead of printed.
            dataStore?.loadImage(menu?.sections?.get(1)?.hdr_img!!.toString(), bottomImage)
        } catch (e: Exception) {
            Log.e(tag, "no bottom image, setting to not visible")
            bottomImage.visibility = View.GONE
        }
        try {
            // Only an out-of-range index is caught here. Null sections or elements already yield
            // null through the safe calls.
            contactSelector = menu?.sections?.get(2)?.elements?.get(0)
        } catch(e:IndexOutOfBoundsException) {
            contactSelector = null
        }
        val host = ccHost
        if (host != null) {
            contactSelector?.let { selector ->
                contactStore = host.getContactHelper()
                val title = selector.title
                // Without an explicit subtitle, a formatted "nothing selected" text built from the
                // selector's title is used.
                val subtitle = selector.subtitle?: host.formatString(R.string.nothing_selected_value, selector.title?: "")
                sectionLayout?.visibility = View.VISIBLE
                titleView?.text = title
                chevronView?.text = host.getIconGlyph(2000, "fa-angle-right")
                chevronView?.typeface = host.iconTypefaces?.getTypeface("fontawesome")
                // The stored selection is checked against the current data store before
                // hasSelection decides which header branch applies.
                contactStore?.validateSelection(host.getDalveZo())
                if(contactStore?.hasSelection() == true) {
                    selectedContact = contactStore?.getSelection()
                    // With a selection, the subtitle shows that contact's title, looked up by id,
                    // and tapping the header opens the selected contact.
                    selectedContact?.let { contact ->
                        val person = host.getDalveZo()?.getContact(contact.getId())
                        val title = person?.title
                        subtitleView?.text = title
                        contactLayout?.setOnClickListener {
                            onSelectedContactClick(selector, host, this, contact, it)
                        }
                    }
                }
                else {
                    // Without a selection, the header shows the fallback subtitle and tapping it
                    // starts the selection flow.
                    subtitleView?.text = subtitle
                    contactLayout?.setOnClickListener {
                        onContactSelectClick(selector, host, this, it)
                    }
                }
            }
            // Only data changes matter here, and the badge is updated only while the fragment is
            // resumed. The listener is kept in a field so onDestroyView can unregister it, because
            // it holds the host and this fragment.
            val listener = object: NotificationList.NotificationListener{
                override fun onNotificationRemoved(note: ACNotification) {
                }

                override fun onNotificationAdded(note: ACNotification) {
                }

                override fun onDataChanged() {
                    if (isResumed) {
                        updateBadge(host)
                    }
                }
            }
            notificationListener = listener
            host.notificationStore.addListener(listener)

            val theMenu = menu
            if (theMenu != null) {
                // A main tile tap hides the action icon, logs the tile's title (empty if null),
                // and runs the element's action.
                mainAdapter = CCTileMenuMainAdapter(theMenu, host) { element: DALVEZOElement ->
                    host.hideActionIcon()
                    firebaseEvent("select_from_main_menu", "item" to element.title.orEmpty())
                    element.makeCCAction(host).getSubclassAction().execute()
                }
                mainRecyclerView.setFocusable(false)
                mainRecyclerView.adapter = mainAdapter
                smallAdapter = CCTileMenuSmallAdapter(theMenu, host) { element: DALVEZOElement ->
                    host.hideActionIcon()
                    firebaseEvent("select_social_media", "platform" to element.title.orEmpty())
                    element.makeCCAction(host).getSubclassAction().execute()
                }
                smallRecyclerView.setFocusable(false)
                smallRecyclerView.adapter = smallAdapter

                // One grid column per small tile; with no tiles the list is hidden
                var colCount: Int? = smallRecyclerView.getAdapter()?.getItemCount()
                // For example, three small tiles give a three-column grid. With none, the list is
                // hidden and two columns are used, because GridLayoutManager rejects a span count
                // below one.
                if ((colCount == null) || (colCount == 0)) {
                    smallRecyclerView.setVisibility(View.INVISIBLE)
                    colCount = 2
                }
                smallRecyclerView.setLayoutManager(GridLayoutManager(context, colCount!!))
            }
        }
        return view
    }

    override fun onPause() {
        super.onPause()
        // Back navigation is restored as soon as this screen loses focus, and again in onStop.
        ccHost?.showBackNavigation()
    }

    override fun onResume() {
        super.onResume()
        ccHost?.let { host ->
            host.showOnboardingOverlay()
            // The elvis operator binds tighter than !=, so a missing setting counts as 0 and
            // disables notifications.
            val notificationsEnabled = host.getDalveZo()?.ver?.notifications_menu?:0 != 0
            if(notificationsEnabled) {
                // When the app definition is not a drawer, the notifications icon is shown instead of
                // the menu icon. A missing definition counts as drawer.
                val notDrawer = acHost?.appDef?.isDrawer == false
                if(notDrawer) {
                    host.showNotificationsIcon()
                } else {
                    host.showMenuIcon()
                }
                updateBadge(host)
            } else if (host.isBackStackEmpty) {
                ccHost?.hideNavIcons()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        ccHost?.showBackNavigation()
    }

    override fun onDestroyView() {
        // The listener is unregistered before the view is torn down, so later data changes no
        // longer reach this fragment.
        notificationListener?.let { ccHost?.notificationStore?.removeListener(it) }
        notificationListener = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        firebaseScreenView(ccHost?.getString(R.string.screen_main_menu))
    }

    private fun updateBadge(host: CCHostActivity) {
        val count = host.notificationStore.countUnviewed()
        // For example, a count of 3 shows "3", and zero clears the caption with an empty string.
        host.setCaption(if (count > 0) count.toString() else "")

    }

    companion object {
        /**
         * These handlers live in the companion object and take the fragment as a parameter, so
         * they need no instance. Each one only acts when the selector's action is a show-view
         * action; any other action type is ignored.
         */
        private fun onSelectedContactClick(contactSelector: DALVEZOElement, ccHost: CCHostActivity,
                                           fragment: TileMenuFragment, selectedContact: SelectedContact,
                                           it: View?) {
            val action = contactSelector.makeCCAction(ccHost).getSubclassAction()
            if(action is ACShowViewAction) {
                fragment.firebaseEvent("view_contact_from_main_menu")
                // The selector's action is redirected to the selected contact by setting the view,
                // resource id and template.
                action.view = "CCSelectableContact"
                action.resource = selectedContact.getId()
                action.template = selectedContact.getTemplate()
                action.title = contactSelector.title
                action.execute()
            }
        }
        private fun onContactSelectClick(contactSelector: DALVEZOElement, ccHost: CCHostActivity, fragment: TileMenuFragment, it: View?) {
            val action = contactSelector.makeCCAction(ccHost).getSubclassAction()
            if(action is ACShowViewAction) {
                fragment.firebaseEvent("select_contact_from_main_menu")
                // Only the title is set here, so the selector's own action decides which view
                // opens.
                action.title = contactSelector.title
                action.execute()
            }
        }
    }
}
