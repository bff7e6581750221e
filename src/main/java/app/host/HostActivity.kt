/*
 * Runs the app's shell screen: the header bar, nav and action icons, the drawer overlay and the
 * tab bar, and it drives fragment navigation through the support FragmentManager while keeping its
 * own backStack list of ROOT and PUSH fragments in step with it. onCreate must run in order: it
 * loads appDef, then nav, then the icon fonts, binds the views and only then calls
 * setupNavigation, because each step reads what the one before it set. The transactionPending flag
 * marks the drawer overlay as open, and showMainFragments, hideMainFragments, toggleNavigation and
 * onBackPressed all read it. The notification store is written back to notifications.json whenever
 * it reports a change, and analytics events go through Firebase once onCreate has created the
 * analytics instance.
 */
package app.host

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.analytics.FirebaseEvents
import app.nav.DismissFragment
import app.nav.DrawerFragment
import app.nav.NavAnimations
import app.nav.OnActionListener
import app.nav.TabBar
import app.util.AssetUtil
import com.velvetro.acframework.analytics.ACFirebaseEvent
import com.velvetro.acframework.data.ACApplicationDef
import com.velvetro.acframework.data.ACFrequentlyUsed
import com.velvetro.acframework.data.ACNav
import com.velvetro.acframework.data.ACNotification
import com.velvetro.acframework.data.IconMap
import com.velvetro.acframework.data.NotificationList
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.BaseFragment
import com.velvetro.acframework.fragment.BaseFragment.NavMode
import com.velvetro.acframework.fragment.ViewFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.host2.LayoutIds
import com.pelrolin.myach.R.color as ColorIds
import com.pelrolin.myach.R.id as ViewIds
import com.pelrolin.myach.R.string as StringIds
import java.util.LinkedList

@Suppress("unused")
abstract class HostActivity : FragmentActivity() {

    /**
     * The view fields stay null until onCreate binds them from the layout, so every setter uses
     * safe calls and does nothing before then.
     */
    private var headerContainer: ViewGroup? = null
    private var navIcon: TextView? = null
    private var secondaryIcon: TextView? = null
    private var captionView: TextView? = null
    private var titleView: TextView? = null
    protected var actionIcon: TextView? = null
        private set
    private var drawerContainer: ViewGroup? = null
    private var menuContainer: ViewGroup? = null

    /**
     * Created in onCreate and asked for typefaces by font name ("fontawesome", "ionicons",
     * "ac-medical-font").
     */
    var iconTypefaces: FontManager? = null
        private set
    var contentFragment: ViewFactory? = null
        private set

    /**
     * navAction serves clicks on both navIcon and secondaryIcon, and rightNavAction serves
     * actionIcon; the listeners read these fields at click time, so the last setter call wins.
     */
    private var navAction: OnActionListener? = null
    private var rightNavAction: OnActionListener? = null

    /**
     * Kept and reused across drawer openings; showMainFragments creates it only on first use.
     */
    private var loadingFragment: DismissFragment? = null
    var appDef: ACApplicationDef = ACApplicationDef()
        private set

    /**
     * Built against this activity when the field is set up, but it holds no data until onCreate
     * loads the navigation resource.
     */
    private var nav: ACNav? = ACNav(this)
    /**
     * True from showMainFragments until hideMainFragments. This stops the overlay fragments from
     * being added twice, and it lets back presses close the drawer first.
     */
    private var transactionPending: Boolean = false
    private var mainMenuFragment: DrawerFragment? = null
    private var drawerHelper: TabBar? = null
    private var frequentlyUsed: ACFrequentlyUsed? = null


    /**
     * These maps stay null unless appDef.icon_fonts names their font; getIconGlyph then returns an
     * empty glyph for that iconset.
     */
    private var fontAwesomeIcons: IconMap? = null
    private var ioniconsIcons: IconMap? = null
    private var medicalIcons: IconMap? = null
    private var firstLaunch: Boolean = false
    /**
     * Set only on a fresh start; after a restore the extras are not kept.
     */
    private var launchExtras: Bundle? = null
    /**
     * The system notification permission as last seen in onCreate or onPause;
     * syncNotificationsOptIn compares it with the current value.
     */
    private var notificationsOptIn: Boolean = false
    private var notificationReceiver: NotificationReceiver? = null
    private var analytics: FirebaseAnalytics? = null

    /**
     * The head is the current fragment. Only ROOT and PUSH navigations are pushed here, so PRESENT
     * and PRESENT_OVERLAY fragments never appear in it.
     */
    private var backStack: LinkedList<BaseFragment> = LinkedList()
    /**
     * Lowered by each pop in onBackPressed and by each retry there. When it reaches 0, the next
     * back press only resets it to 100 and returns.
     */
    private var backPressLimit = 100
    val notificationStore: NotificationList = NotificationList()
    /**
     * This reflects the FragmentManager's entries, not the backStack list above, and the two can
     * differ for presented fragments.
     */
    val isBackStackEmpty: Boolean
        get() =  supportFragmentManager.backStackEntryCount == 0

    /**
     * Font names are matched without case, and unknown names are ignored. A thrown exception ends
     * the loop, so fonts listed after a failing one are not loaded.
     */
    private fun loadIconFonts() {
        try {
            val fonts = appDef.icon_fonts
            if (fonts != null) {
                for (i in fonts.indices) {
                    if (fonts[i].equals("fontawesome", ignoreCase = true)) {
                        fontAwesomeIcons = IconMap(this, "icon-map-fontawesome")
                    } else if (fonts[i].equals("ionicons", ignoreCase = true)) {
                        ioniconsIcons = IconMap(this, "icon-map-ionicons")
                    } else if (fonts[i].equals("ac-medical-font", ignoreCase = true)) {
                        medicalIcons = IconMap(this, "icon-map-ac-medical-font")
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * An empty caption becomes INVISIBLE rather than GONE, so the header keeps its layout space.
     */
    fun setCaption(text: String) {
        captionView?.text = text
        captionView?.visibility = if (text.isNotEmpty()) View.VISIBLE else View.INVISIBLE
    }

    fun setNavAction(action: OnActionListener) {
        navAction = action
    }

    /**
     * Uses the fontawesome chevron. If that map was never loaded, the glyph is empty and
     * getIconGlyph logs an error.
     */
    open fun showBackNavigation() {
        setCaption("")
        navIcon?.apply {
            text = getIconGlyph(2000, "fa-chevron-left")
            typeface = iconTypefaces?.getTypeface("fontawesome")
            visibility = View.VISIBLE
        }
        setNavAction(object : OnActionListener {
            override fun onAction() {
                this@HostActivity.onBackPressed()
            }
        })

    }

    /**
     * This changes only the icon, not navAction; setupNavigation supplies the matching toggle
     * action.
     */
    fun showMenuIcon() {
        navIcon?.apply {
            text = getIconGlyph(2000, "fa-bars")
            typeface = iconTypefaces?.getTypeface("fontawesome")
            visibility = View.VISIBLE
        }
    }

    open fun showNotificationsIcon() {
        navIcon?.apply {
            text = getIconGlyph(2000, "fa-inbox")
            typeface = iconTypefaces?.getTypeface("fontawesome")
            visibility = View.VISIBLE
        }
        // A tap pushes the notification list view through ACShowViewAction, titled with the
        // notifications string.
        setNavAction(object : OnActionListener {
            override fun onAction() {
                ACShowViewAction(this@HostActivity).apply {
                    title = getString(StringIds.notifications)
                    view = "ACNotificationView"
                    mode = "push"
                }.execute()
            }
        })

    }

    fun setRightNavAction(action: OnActionListener) {
        rightNavAction = action
    }

    /**
     * iconset picks both the glyph map and the typeface. For example, 2001 uses the ionicons map
     * and typeface. An unknown iconset falls back to the fontawesome typeface, but getIconGlyph
     * returns "" for it.
     */
    fun setActionIcon(iconset: Int, iconName: String) {
        actionIcon?.apply {
            text = getIconGlyph(iconset, iconName)

            typeface = when (iconset) {
                2000 -> iconTypefaces?.getTypeface("fontawesome")
                2001 -> iconTypefaces?.getTypeface("ionicons")
                2002 -> iconTypefaces?.getTypeface("ac-medical-font")
                else -> iconTypefaces?.getTypeface("fontawesome")
            }
            visibility = View.VISIBLE
        }
    }



    fun setToolbarTitle(title: String) {
        titleView?.let{ it.text = title }
    }

    /**
     * Two transactions add the dismiss layer and the drawer into overlayContainer. Only the drawer
     * goes on the FragmentManager back stack, so the single popBackStack in hideMainFragments
     * undoes exactly that entry.
     */
    fun showMainFragments() {
        if (!transactionPending) {
            transactionPending = true
            if (loadingFragment == null) {
                loadingFragment = DismissFragment()
            }
            loadingFragment?.let { lf -> supportFragmentManager.beginTransaction().apply {
                    // The host is set before commit so the dismiss fragment can call back into
                    // this activity once it is attached.
                    lf.setHost(this@HostActivity)
                    setCustomAnimations(AnimIds.fadeIn, AnimIds.fadeOut)
                    add(ViewIds.overlayContainer, lf, lf.tag)
                }.commit()
            }

            if (mainMenuFragment == null) {
                mainMenuFragment = DrawerFragment()
            }
            mainMenuFragment?.let { mv -> supportFragmentManager.beginTransaction().apply {
                    setCustomAnimations(AnimIds.drawerIn, AnimIds.drawerOut)
                    add(ViewIds.overlayContainer, mv, mv.tag)
                    attach(mv)
                    addToBackStack(mv.tag)
                }.commit()
            }
        }
    }

    /**
     * Any open drawer is closed first. A fragment that is already added is ignored, so navigating
     * to the current screen again does nothing.
     */
    fun navigateTo(fragment: BaseFragment?, transactionConfig: NavAnimations) {
        this.hideMainFragments()

        try {
            if (fragment == null) {
                throw Error("null fragment error")
            } else if (!fragment.isAdded) {
                when (transactionConfig.navMode) {
                    NavMode.ROOT -> {
                        fragment.navMode = NavMode.ROOT
                        // The FragmentManager stack is cleared before the replace so the new root
                        // has no entries beneath it, and the list is reset to match.
                        clearBackStack()
                        backStack = LinkedList()
                        performFragmentTransaction(transactionConfig, fragment)
                        backStack.push(fragment)
                    }
                    NavMode.PUSH -> {
                        fragment.navMode = NavMode.PUSH
                        performFragmentTransaction(transactionConfig, fragment)
                        backStack.push(fragment)
                    }
                    NavMode.PRESENT -> {
                        fragment.navMode = NavMode.PRESENT
                        // Presented fragments are committed but not pushed to backStack, so
                        // onBackPressed keeps asking the fragment beneath them.
                        performFragmentTransaction(transactionConfig, fragment)
                    }
                    NavMode.PRESENT_OVERLAY -> {
                        fragment.navMode = NavMode.PRESENT_OVERLAY
                        performFragmentTransaction(transactionConfig, fragment)
                    }
                    else -> {
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ACHostActivity", "" + e.message)
            e.printStackTrace()
        }

    }

    fun presentOverlay(fragment: BaseFragment?) {
        // The hold animations keep the underlying screen still while the overlay slides in and
        // out.
        this.navigateTo(fragment, NavAnimations(NavMode.PRESENT_OVERLAY, AnimIds.overlayEnter, AnimIds.hold, AnimIds.hold, AnimIds.overlayExit))
    }

    fun navigateRoot(fragment: BaseFragment?) {
        this.navigateTo(fragment, NavAnimations(NavMode.ROOT, AnimIds.rootEnter, AnimIds.rootPopEnter, AnimIds.rootExit, AnimIds.rootPopExit))
    }

    fun setHeaderVisible(visible: Boolean) {
        headerContainer?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun showActionIcon() {
        actionIcon?.visibility = View.VISIBLE
    }

    /**
     * The base context is wrapped with ViewPump only when the fontPath string resource is
     * non-empty. If that resource is missing, the plain context is used.
     */
    override fun attachBaseContext(newBase: Context) {
        try {
            if ("" != newBase.resources.getString(StringIds.fontPath)) {
                super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
            } else {
                super.attachBaseContext(newBase)
            }
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
            super.attachBaseContext(newBase)
        }
    }

    fun setDrawerVisible(visible: Boolean) {
        drawerContainer?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The analytics event is logged only when Firebase reports success; a failure logs nothing.
     */
    fun subscribeToTopic(topic: String) {
        FirebaseMessaging.getInstance()
                .subscribeToTopic(topic)
                .addOnSuccessListener { _ ->
                    logEvent("subscribe_to_topic", "topic" to topic)
                }
    }

    /**
     * transactionPending serves as the open/closed state of the drawer overlay.
     */
    fun toggleNavigation() {
        if (transactionPending) {
            hideMainFragments()
        } else {
            showMainFragments()
        }
    }

    /**
     * Configures the navigation system after load() has been called.
     */
    fun setupNavigation() {
        // Created here if needed so setNav has a target; showMainFragments later reuses this same
        // instance.
        if (mainMenuFragment == null) {
            mainMenuFragment = DrawerFragment()
        }
        // A local copy lets the compiler smart-cast the mutable nav property.
        val nav = nav
        if (nav != null) {
            mainMenuFragment?.setNav(nav)

            if (drawerHelper == null) {
                drawerHelper = TabBar(this)
            }
            if (menuContainer != null && drawerHelper != null) {
                drawerHelper!!.buildTabs(nav, menuContainer!!, layoutInflater)
            }
            // Drawer apps hide the drawer container and make the nav icon toggle the overlay.
            // Main-menu apps only hide the container. All other apps hide both nav icons.
            if (appDef.isDrawer) {
                setDrawerVisible(false)
                showMenuIcon()
                setNavAction(object : OnActionListener {
                    override fun onAction() {
                        toggleNavigation()
                    }
                })
            } else if (appDef.isMainMenu) {
                setDrawerVisible(false)
            } else {
                hideNavIcons()
            }
        }
    }

    fun unsubscribeFromTopic(topic: String) {
        FirebaseMessaging.getInstance()
                .unsubscribeFromTopic(topic)
                .addOnSuccessListener { _ ->
                    logEvent("unsubscribe_to_topic", "topic" to topic)
                }
    }

    /**
     * An event is logged only when the permission changed since the last snapshot. For example, a
     * stored false that is now true logs notifications_opt_in from Settings and stores true.
     * onPause takes the snapshot and onResume calls this, so changes made in system settings are
     * caught.
     */
    fun syncNotificationsOptIn() {
        if (notificationsOptIn != areNotificationsEnabled()) {
            if (areNotificationsEnabled())
                logEvent("notifications_opt_in", "from_module" to "Settings")
            else
                logEvent("notifications_opt_out")

            notificationsOptIn = areNotificationsEnabled()
        }
    }

    fun hideActionIcon() {
        actionIcon?.visibility = View.GONE
    }

    /**
     * Called once in onCreate after the views are bound; subclasses may return their own
     * ViewFactory.
     */
    protected open fun createContentFragment(): ViewFactory {
        return ViewFactory(this)
    }

    /**
     * The whole store is rewritten on each change, not just the changed entry.
     */
    private fun persistNotifications() {
        AssetUtil.writeJsonToRoot(this, "notifications.json", notificationStore.toJSON())
    }

    fun isFirstLaunch(): Boolean {
        return firstLaunch
    }

    fun clearFirstLaunch() {
        firstLaunch = false
    }

    fun logAnalyticsEvent(name: String, bundle: Bundle?) {
        // A null bundle is replaced by an empty one. Before onCreate sets analytics, events are
        // dropped.
        analytics?.logEvent(name, bundle ?: Bundle())
    }

    /**
     * FirebaseEvents turns the name/value pairs into an event name and bundle, which are passed on
     * unchanged.
     */
    fun logEvent(name: String, vararg values: Pair<String, String?>) {
        val event: ACFirebaseEvent = FirebaseEvents.createEvent(name, *values)
        analytics?.logEvent(event.name, event.bundle)
    }

    fun setCurrentScreen(screen: String?) {
        if (screen != null) {
            analytics?.setCurrentScreen(this, screen, null)
        }
    }

    /**
     * If the drawer is open, a back press only closes it. Otherwise the top tracked fragment can
     * veto the pop by returning false; with no tracked fragment, the pop always goes ahead.
     */
    override fun onBackPressed() {
        val b = backStack.peekFirst()
        if (transactionPending) {
            hideMainFragments()
        } else if (b == null || b.onBackPressed()) {
            if (backPressLimit <= 0) {
                backPressLimit = 100
                return
            }
            try {
                try {
                    super.onBackPressed()
                } catch (e: IllegalStateException) {
                    // When the framework pop throws, the top tracked fragment is removed directly
                    // and pending transactions are flushed before the retry.
                    supportFragmentManager.beginTransaction().apply {
                        if (b != null) {
                            remove(b).commit()
                        }
                    }
                    supportFragmentManager.executePendingTransactions()
                    // This re-enters onBackPressed after the failed pop. Each attempt lowers
                    // backPressLimit, so the retries stop at the limit check above.
                    backPressLimit--
                    onBackPressed()
                }
            } finally {
                // This runs after both a normal pop and a retry, so the list drops its head in
                // step. The empty check avoids pop throwing on an empty LinkedList.
                if (backStack.isNotEmpty()) {
                    backStack.pop()
                    backPressLimit--
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Clearing the restored bundle before super.onCreate leaves the fragment manager nothing
        // to restore, so navigation always starts from scratch.
        if (savedInstanceState != null) {
            savedInstanceState.clear()
        } else {
            launchExtras = intent.extras
        }

        super.onCreate(savedInstanceState)

        notificationsOptIn = areNotificationsEnabled()
        analytics = FirebaseAnalytics.getInstance(this)

        // The stored flag is read and then set to false straight away, so only the first onCreate
        // after install sees true; clearFirstLaunch resets just the in-memory copy.
        firstLaunch = getSharedPreferences("HostActivity", Context.MODE_PRIVATE).getBoolean("FirstLaunch", true)
        val editor = getSharedPreferences("HostActivity", Context.MODE_PRIVATE).edit()
        editor.apply {
            putBoolean("FirstLaunch", false)
            apply()
        }

        // The layout must be inflated before the findViewById calls below.
        setContentView(LayoutIds.hostActivity)

        // Sets up our configuration settings....
        appDef.load(this)
        // The navigation resource name comes from appDef, so this must follow appDef.load; a null
        // name is passed as "".
        nav?.load(this, appDef.navigationResource ?: "")

        // Made before loadIconFonts and setupNavigation, which set icon typefaces through it.
        iconTypefaces = FontManager(this)

        loadIconFonts()

        frequentlyUsed = ACFrequentlyUsed(this, "freq_used")

        headerContainer = findViewById<View>(ViewIds.header) as ViewGroup
        navIcon = findViewById<View>(ViewIds.navIcon) as TextView
        // The lambda reads navAction on each click, so later setNavAction calls take effect
        // without rewiring the listener.
        navIcon?.setOnClickListener { navAction?.onAction() }
        secondaryIcon = findViewById<View>(ViewIds.navIcon) as TextView
        secondaryIcon?.setOnClickListener { navAction?.onAction() }

        captionView = findViewById<View>(ViewIds.caption) as TextView
        titleView = findViewById<View>(ViewIds.title) as TextView
        actionIcon = findViewById<View>(ViewIds.actionIcon) as TextView
        actionIcon?.setOnClickListener { rightNavAction?.onAction() }

        drawerContainer = findViewById<View>(ViewIds.drawer) as ViewGroup
        menuContainer = findViewById<View>(ViewIds.menu) as ViewGroup

        // Built after the views are bound and before setupNavigation.
        contentFragment = createContentFragment()

        setupNavigation()

        // Saved notifications are loaded before the persisting listener is attached below. A
        // missing file leaves the store as constructed.
        val obj = AssetUtil.loadJson(this, "notifications.json")
        if (obj != null) {
            notificationStore.loadFromJson(obj)
        } else {
            Log.d("ACHostActivity", "NO Notifications yet")
        }

        // Additions and data changes rewrite notifications.json; the removal callback writes
        // nothing itself.
        notificationStore.addListener(object : NotificationList.NotificationListener {
            override fun onDataChanged() {
                persistNotifications()
            }

            override fun onNotificationRemoved(note: ACNotification) {

            }

            override fun onNotificationAdded(note: ACNotification) {
                persistNotifications()
            }
        })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only intents with a title extra go to NotificationReceiver. The activity's own intent is
        // not replaced, so onStart still reads the launch intent.
        if (intent != null && intent.extras != null
                && intent.extras!!.getString("title") != null) {
            NotificationReceiver.handleBroadcast(intent, this)
        }
    }

    override fun onPause() {
        super.onPause()
        notificationsOptIn = areNotificationsEnabled()
    }

    override fun onResume() {
        super.onResume()
        syncNotificationsOptIn()
    }

    /**
     * The receiver is registered for local "ACNotify" broadcasts on every start and removed in
     * onStop, so broadcasts are handled only while the activity is started.
     */
    override fun onStart() {
        super.onStart()
        if (notificationReceiver == null) {
            notificationReceiver = NotificationReceiver(this)
        }
        if (notificationReceiver != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver!!, IntentFilter("ACNotify"))
        }

        val extras = intent.extras
        if (extras != null) {
            val title = extras.getString("title")
            // A launch intent with a non-empty title is handled as a notification each time the
            // activity starts.
            if (title != null && title.isNotEmpty()) {
                NotificationReceiver.handleBroadcast(intent, this)
            }
        }

        try {
            // Each start fetches the messaging token and stores it in the PushNotifications
            // preferences under FirebaseToken.
            FirebaseMessaging.getInstance().token
                    .addOnSuccessListener {
                        Log.i("ACHostActivity", "firebase Token(S) " + it)
                        getSharedPreferences("PushNotifications", MODE_PRIVATE).edit().putString("FirebaseToken", it).apply()
                    }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onStop() {
        super.onStop()
        if (notificationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver!!)
        }
    }

    /**
     * Resolves a color resource by name into a "#rrggbb" string. A null name returns "#000000",
     * and an unknown name falls back to primaryColor.
     */
    fun getHtmlColor(colorName: String?): String {
        var colorValue = "#000000"

        if (colorName == null) { return colorValue }

        var colorID = resources.getIdentifier(colorName, "color", packageName)

        if (colorID == 0) {
            Log.w("ACHostActivity", "Color $colorName not found. Using primaryColor")
            colorID = ColorIds.primaryColor
        }

        var intcolor = ContextCompat.getColor(this, colorID)

        // An opaque color is a negative int because its alpha byte is 0xFF; adding 2^24 drops that
        // byte. For example, 0xFF336699 is -13408615, and adding 16777216 gives 3368601, which is
        // 0x336699.
        if (intcolor < 0) {
            intcolor += Math.pow(2.0, 24.0).toInt()
        }

        var htmlColor = Integer.toHexString(intcolor)

        try {
            // Short hex strings are left-padded to six digits. For example, "1a2b" has length 4,
            // so it gets "00" in front and becomes "001a2b".
            if (htmlColor.length <= 6) {
                htmlColor = "000000".substring(htmlColor.length) + htmlColor
            }
            colorValue = "#" + htmlColor
        } catch (e: Exception) {
            Log.e("ACHostActivity", "getHTMLColor():: returning \"#000000\"")
            e.printStackTrace()
        }

        return colorValue
    }

    /**
     * 2000, 2001 and 2002 select the fontawesome, ionicons and medical maps. Any other set, a map
     * that was not loaded or an unknown name yields "" and logs an error.
     */
    fun getIconGlyph(iconset: Int, iconName: String): String {
        var glyph: String = ""
        when (iconset) {
            2000 -> glyph = fontAwesomeIcons?.getIconGlyph(iconName) ?: ""
            2001 -> glyph = ioniconsIcons?.getIconGlyph(iconName) ?: ""
            2002 -> glyph = medicalIcons?.getIconGlyph(iconName) ?: ""
        }
        if (glyph.isEmpty()) {
            Log.e("ACHostActivity", "Cannot find icon: " + iconName + " in " + iconset)
        }

        return glyph
    }

    fun areNotificationsEnabled(): Boolean {
        return NotificationManagerCompat.from(this).areNotificationsEnabled()
    }

    fun openNotificationSettings() {
        val intent = Intent()
        // The package is passed under both the older app_package/app_uid extras and the provider
        // extra, because settings screens on different platform levels read different ones.
        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
        intent.putExtra("app_package", packageName)
        intent.putExtra("app_uid", applicationInfo.uid)
        intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)

        startActivity(intent)
    }

    /**
     * Does nothing unless the drawer is open. The flag is cleared first, then both overlay
     * fragments are removed, and the popBackStack drops the entry that showMainFragments added for
     * the drawer.
     */
    fun hideMainFragments() {
        if (transactionPending) {
            try {
                transactionPending = false
                loadingFragment?.let{ supportFragmentManager.beginTransaction().apply {
                        setCustomAnimations(
                                AnimIds.fadeIn,
                                AnimIds.fadeOut,
                                AnimIds.fadeIn,
                                AnimIds.fadeOut)
                        remove(it)
                    }.commit()
                }
                mainMenuFragment?.let{supportFragmentManager.beginTransaction().apply {
                        setCustomAnimations(
                                AnimIds.drawerIn,
                                AnimIds.drawerOut,
                                AnimIds.drawerIn,
                                AnimIds.drawerOut)
                        remove(it)
                        detach(it)
                    }.commit()
                }
                supportFragmentManager.popBackStack()
            } catch (e: Exception) {
                Log.e("ACHostActivity", "onBackPressed():: [" + e.message + "]")
                e.printStackTrace()
            }

        }
    }

    /**
     * The input method service comes from the given context. A null view gives a null window
     * token.
     */
    fun hideKeyboard(context: Context, view: View?) {
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    fun hideNavIcons() {
        navIcon?.visibility = View.GONE
        secondaryIcon?.visibility = View.GONE
    }

    /**
     * Keeps the nav model, the drawer list and the tab bar on the same selected position.
     */
    fun selectNavPosition(position: Int) {
        nav?.setSelectedPos(position)
        mainMenuFragment?.selectItem(position)
        drawerHelper?.selectTab(position)
    }

    /**
     * The FragmentManager pops back to the commit id stored in the tagged fragment's stackId, and
     * flag 0 keeps that entry. Then the list drops its head until a fragment's tag matches without
     * case; if none matches, the list ends up empty.
     */
    fun popBackStackTo(tag: String) {
        val fm = supportFragmentManager
        if (0 < fm.backStackEntryCount) {
            val f = fm.findFragmentByTag(tag) as BaseFragment?
            val fragID = f?.stackId
            if (fragID != null) {
                fm.popBackStack(fragID, 0)
            }
        }
        while (true) {
            if (backStack.peekFirst() == null) {
                break
            } else if (backStack.peekFirst()?.getBackstackTag()?.equals(tag, ignoreCase = true) == true) {
                break

            } else {
                backStack.pop()
            }
        }
    }

    /**
     * ROOT and PUSH replace the container's content under the fragment's own back-stack tag. The
     * presented modes are added on top under their mode name, so the fragment below stays in
     * place.
     */
    private fun performFragmentTransaction(config: NavAnimations, fragment: BaseFragment) {
        val modeTag: String

        when (fragment.navMode) {
            BaseFragment.NavMode.PUSH -> modeTag = "PUSH"
            BaseFragment.NavMode.PRESENT -> modeTag = "PRESENT"
            BaseFragment.NavMode.PRESENT_OVERLAY -> modeTag = "PRESENT_OVERLAY"
            else -> modeTag = "ROOT"

        }

        supportFragmentManager.beginTransaction().also {
            if (config.hasAnimations) {
                it.setCustomAnimations(
                        config.enterAnimation,
                        config.exitAnimation,
                        config.enterDismissAnimation,
                        config.exitDismissAnimation)
            }

            if (fragment.navMode == BaseFragment.NavMode.PUSH
                    || fragment.navMode == BaseFragment.NavMode.ROOT) {
                it.replace(ViewIds.fragmentContainer, fragment, fragment.getBackstackTag())
            } else {
                it.add(ViewIds.fragmentContainer, fragment, modeTag)
                it.show(fragment)
                it.addToBackStack(modeTag)
            }

            // ROOT is the only mode with no back-stack entry under the fragment's tag, so backing
            // out of a root screen has nothing to pop.
            if (fragment.navMode != BaseFragment.NavMode.ROOT) {
                it.addToBackStack(fragment.getBackstackTag())
            }

        }.also {
            // The id returned by commit is stored so popBackStackTo can later pop back to this
            // transaction.
            fragment.stackId = it.commit()
        }
    }

    /**
     * Clears the FragmentManager stack, then keeps only the list's tail. Pushes add at the head,
     * so the tail is the oldest tracked fragment.
     */
    fun reorderBackStack() {
        clearBackStack()
        var lastBackstackItem: BaseFragment? = null
        while (backStack.peekFirst() != null) {
            lastBackstackItem = backStack.pop()
        }
        if (lastBackstackItem != null) {
            backStack.push(lastBackstackItem)
        }
    }

    private fun clearBackStack() {
        val manager = supportFragmentManager
        // With no entries there is nothing to pop, and getBackStackEntryAt(0) is not called.
        if (manager.backStackEntryCount > 0) {
            val entry = manager.getBackStackEntryAt(0)
            // pops the fragment back stack down to and including its first entry
            manager.popBackStack(entry.id, 1)
        }
    }

    /**
     * Unlike hideActionIcon, this also erases the glyph, so a later showActionIcon shows an empty
     * icon until setActionIcon is called again.
     */
    fun clearActionIcon() {
        actionIcon?.apply {
            text = ""
            visibility = View.GONE
        }

    }

    companion object
}
