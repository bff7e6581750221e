/*
 * Builds a menu screen from the host's menu model: a header image and titles from sections 0 and
 * 1, a swipeable pager of tile pages sized from section 0's element count, a grid of social media
 * tiles, and a special button from section 2. onCreateView binds the views, reads the menu and
 * content from ccHost, computes pageCount, then sets up the pager and header. onStart rebinds the
 * special section, rebuilds the pager and updates the notification caption when enabled. pageCount
 * is shared with the inner PagerAdapter, so it must be set before setupPager runs.
 */
package app.menu

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.velvetro.ccframework.adapter.cc.dmenu.CCTileMenuSmallAdapter
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOMenu
import com.velvetro.ccframework.fragment.BaseCcFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import app.host.HostActivity
import app.dalvezo.content.ApiContentProvider
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ResIds
import com.pelrolin.myach.R.string as StringIds
import app.nav.OnActionListener
import app.util.ImageUtil

class MenuFragment : BaseCcFragment() {

    /**
     * Null until onCreateView reads it from the host; every reader uses safe calls, so a missing
     * menu leaves views empty and the pager with no pages.
     */
    private var menu: DALVEZOMenu? = null
    private var appData: ApiContentProvider? = null

    private lateinit var headerImage: ImageView
    private lateinit var headerTitle: TextView
    private lateinit var footerTitle: TextView
    private lateinit var specialTitle: TextView
    private lateinit var specialButton: Button
    private lateinit var socialMediaList: RecyclerView
    private lateinit var viewPager: ViewPager2
    private lateinit var dots: TabLayout

    private lateinit var pagerAdapter: PagerAdapter
    private var mediator: TabLayoutMediator? = null
    private var pageCallback: ViewPager2.OnPageChangeCallback? = null

    /**
     * Divisor for pageCount, the number of tiles one page is sized for.
     */
    private val itemsPerPage = 6
    private var pageCount = 0


    /**
     * The four inherited setup steps run in this order on the freshly inflated page view before it
     * is returned.
     */
    class PageFragment : MainMenuFragment() {
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedState: Bundle?
        ): View {
            val view = inflater.inflate(LayoutIds.menuPage, container, false)
            super.findTileViews(view)
            super.registerTiles()
            super.bindTiles(inflater)
            super.attachClickListeners()
            return view
        }
    }

    inner class PagerAdapter(frag: Fragment) : FragmentStateAdapter(frag) {

        override fun getItemCount(): Int = pageCount
        /**
         * Each position gets a new PageFragment holding the outer fragment's current menu and its
         * page index, which is why this adapter is an inner class.
         */
        override fun createFragment(position: Int): Fragment =
            PageFragment().apply {
                setMenuPage(this@MenuFragment.menu, position)
            }
    }

    private class PageChangeListener : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(
            position: Int, positionOffset: Float, positionOffsetPixels: Int
        ) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels)
        }
    }

    /**
     * Runs from onCreateView and again on every onStart, so the old mediator is detached and the
     * old callback unregistered before new ones are added; otherwise each restart would stack
     * another mediator and listener on the same pager.
     */
    private fun setupPager() {
        // Adapter
        pagerAdapter = PagerAdapter(this)
        viewPager.adapter = pagerAdapter

        // TabLayout dots
        mediator?.detach()
        // Creates one dot tab per adapter page; each tab has any badge removed as it is
        // configured.
        mediator = TabLayoutMediator(dots, viewPager) { tab, position ->
            tab.removeBadge()
        }.also { it.attach() }

        // Page change listener
        pageCallback?.let { viewPager.unregisterOnPageChangeCallback(it) }
        pageCallback = PageChangeListener().also { viewPager.registerOnPageChangeCallback(it) }

        val act = ccHost
        val m   = menu
        // The adapter exists only when both the host and the menu are present; otherwise the list
        // gets a null adapter and the column count below falls back to 2. A tap logs the item
        // title, or an empty string, and then runs its action.
        val smAdapter = if (act != null && m != null) CCTileMenuSmallAdapter(m, act) { item ->
            act.hideActionIcon()
            firebaseEvent("select_social_media", "platform" to item.title.orEmpty())
            val action = item.makeCCAction(act)
            action.getSubclassAction().execute()
        } else null
        socialMediaList.isFocusable = false
        socialMediaList.adapter = smAdapter

        // With no social media items the list is hidden and a span count of 2 is used
        val cols = socialMediaList.adapter?.itemCount?.takeIf { it != 0 } ?: run {
            socialMediaList.visibility = View.INVISIBLE
            2
        }
        // Span count equals the number of items, so every social tile sits in one row; for
        // example, 4 items give 4 columns.
        socialMediaList.layoutManager = GridLayoutManager(context, cols)
    }

    fun bindViews(view: View) {
        specialButton = view.findViewById(ResIds.btn_special)
        specialTitle = view.findViewById(ResIds.tv_special)
        viewPager = view.findViewById(ResIds.vp_container)
        headerImage = view.findViewById(ResIds.img_header)
        headerTitle = view.findViewById(ResIds.tv_title)
        footerTitle = view.findViewById(ResIds.tv_footer)
        socialMediaList = view.findViewById(ResIds.rv_social_media)
        dots = view.findViewById(ResIds.dots)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedState)

        val root = inflater.inflate(LayoutIds.menuFragment, container, false)
        bindViews(root)

        appData = ccHost?.getDalveZo()
        menu = ccHost?.getMenu()
        // Falls back to an empty title when no menu is available.
        title = menu?.title ?: ""
        // Must run before setupPager, since the adapter's getItemCount returns pageCount.
        computePageCount()

        setupPager()
        bindHeader()

        return root
    }

    private fun bindHeader() {

        // Sections 0 and 1 are read by fixed index; a missing one leaves its part empty.
        val hdrImg = menu?.sections?.getOrNull(0)?.hdr_img
        val hdrImgExt = menu?.sections?.getOrNull(0)?.hdr_img_def?.ext

        val hdrImgName = menu?.sections?.getOrNull(0)?.hdr_img_def?.name
        try {
            val context: Context? = ccHost?.applicationContext
            // Built from the host locale and section 0's image fields; Kotlin templates render a
            // missing value as the text null in the path. A failed load only logs, and exceptions
            // are caught so the titles below are still bound.
            var filename = "cc/${ccHost?.getAppLocale()?.dalvezo_locale}/img/$hdrImg.$hdrImgExt"
            var success = ImageUtil.setImage(context, filename, headerImage)
            if (!success)
                Log.e(
                    "ACBAseFragment",
                    "Setting Drawable: cc/en-US/img/$hdrImg.$hdrImgExt  ($success)"
                )
        } catch (e: java.lang.Exception) {
            Log.e(
                "ACBAseFragment",
                "Could not load image into header: $hdrImg.$hdrImgExt :: ${e.message}"
            )
        }

        val headingTitle = menu?.sections?.getOrNull(0)?.hdr_title
        headerTitle.text = headingTitle
        val footerTitleString = menu?.sections?.getOrNull(1)?.hdr_title
        footerTitle.text = footerTitleString
    }


    private fun bindSpecialSection() {
        // Only the first element of section 2 drives the button; a missing section or element
        // leaves the texts null.
        val section = menu?.sections?.getOrNull(2)
        specialTitle.text = section?.hdr_title
        val element = section?.elements?.getOrNull(0)
        specialButton.text = element?.title

        // Apply colors only if set
        element?.fg_color?.let { specialButton.setTextColor(Color.parseColor(it)) }
        element?.bg_color?.let { specialButton.setBackgroundColor(Color.parseColor(it)) }

        specialButton.setOnClickListener {
            element?.let { e -> firebaseEvent("select_from_main_menu", "item" to e.title.orEmpty()) }
            val act = ccHost
            // With no host, the click returns here, after the event has already been logged.
            val ccAction = element?.makeCCAction(act ?: return@setOnClickListener)
            val action = ccAction?.getSubclassAction()
            action?.execute()
        }

    }

    override fun onStart() {
        super.onStart()

        // Rebind the special button every time the fragment starts
        bindSpecialSection()
        setupPager()

        // Badge
        ccHost?.let { act ->
            act.showOnboardingOverlay()
            val notificationsMenu =
                act.getDalveZo()?.ver?.notifications_menu ?: 0            // plain Int from DALVEZO
            if (notificationsMenu != 0) {
                // True only when isDrawer is exactly false; a null acHost, appDef or isDrawer
                // selects the menu icon.
                val noDrawer = acHost?.appDef?.isDrawer == false
                if (noDrawer) act.showNotificationsIcon() else act.showMenuIcon()
                updateBadge(act)
            }
        }

        firebaseScreenView(ccHost?.getString(StringIds.menuScreenName))
    }

    override fun onPause() {
        super.onPause()
        // Both onPause and onStop switch the host to back navigation; onResume restores the menu
        // icon and nav action.
        ccHost?.showBackNavigation()
    }

    override fun onStop() {
        super.onStop()
        ccHost?.showBackNavigation()
    }

    override fun onResume() {
        super.onResume()
        ccHost?.showMenuIcon()
        // While this screen is resumed, the host's nav action returns to the main fragments.
        ccHost?.setNavAction(object : OnActionListener {
            override fun onAction() {
                val mAct = ccHost
                mAct?.showMainFragments()
            }
        })
    }

    /** Compute number of dots. */
    private fun computePageCount() {
        val count = menu?.sections?.getOrNull(0)?.elements?.size ?: 0
        // Ceiling division: 13 elements give 13 / 6 = 2 plus 1 for the remainder, so 3 pages; 12
        // give 2; 0 give 0.
        pageCount = count / itemsPerPage + if (count % itemsPerPage != 0) 1 else 0
    }

    /** Update the badge with current notification count. */
    private fun updateBadge(act: HostActivity) {
        val n = act.notificationStore.countUnviewed()
        // Zero or a negative count clears the caption instead of showing a number.
        act.setCaption(if (n > 0) n.toString() else "")
    }


}
