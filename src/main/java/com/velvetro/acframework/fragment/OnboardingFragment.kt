/*
 * Shows a swipeable onboarding tutorial whose pages come from config/onboarding.json, one child
 * fragment at a time, with up to ten dot labels as page indicators. onCreateView wires the views,
 * asks loadPager for a TutorialPager, then shows page 0 through selectPage, which swaps the child
 * fragment in the page container and colours the new dot as selected. Horizontal swipes on the
 * touch area are measured in onTouch, which calls selectPage with the neighbouring index and then
 * recolours the previous dot as unselected. currentPage starts at -1 so the first selectPage call
 * can be recognised and shown without animation. Subclasses can replace the pager source and hook
 * in through onBeforeBack and onViewReady.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.host.AnimIds
import com.pelrolin.myach.R.color as ColorIds
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ViewIds
import app.util.AssetUtil
import com.velvetro.acframework.data.ACViewPage

open class OnboardingFragment : BaseFragment() {
    companion object {}

    private var pager: TutorialPager? = null
    private var currentFragment: Fragment? = null
    /**
     * -1 means no page has been shown yet; selectPage relies on it to skip the entry animation for
     * the first page.
     */
    private var currentPage = -1
    /**
     * Number of indicator dots made visible in onCreateView; set by loadPager or setPageCount.
     */
    private var pageCount = 0
    private var frameLayout: FrameLayout? = null
    private var controlBar: View? = null
    private var touchArea: View? = null
    /**
     * X position of the last ACTION_DOWN, kept so ACTION_UP can compute the swipe distance.
     */
    private var touchStartX = 0f
    private var dot0: TextView? = null
    private var dot1: TextView? = null
    private var dot2: TextView? = null
    private var dot3: TextView? = null
    private var dot4: TextView? = null
    private var dot5: TextView? = null
    private var dot6: TextView? = null
    private var dot7: TextView? = null
    private var dot8: TextView? = null
    private var dot9: TextView? = null

    /**
     * Lets a subclass run onBeforeBack first, then hands the back navigation to the host.
     */
    private fun onCloseClicked(v: View) {
        onBeforeBack()
        acHost?.onBackPressed()
    }

    /**
     * A swipe counts only when the finger moves more than 80 pixels between down and up; moving
     * right goes back a page and moving left goes forward. For example, down at x 300 and up at x
     * 150 gives delta -150, so page currentPage + 1 is selected. If selectPage refuses the index,
     * as past the first or last page, nothing is recoloured. Returning true for every event keeps
     * the view receiving the later events of the gesture, including ACTION_UP.
     */
    private fun onTouch(v: View, ev: MotionEvent): Boolean {
        val x = ev.getAxisValue(MotionEvent.AXIS_X)
        if (ev.action == MotionEvent.ACTION_DOWN) {
            touchStartX = x
        } else if (ev.action == MotionEvent.ACTION_UP) {
            val delta = x - touchStartX
            if (delta > 80 || delta < -80) {
                val previousPage = currentPage
                var effective = false
                if (delta > 80) {
                    if (selectPage(currentPage - 1)) {
                        effective = true
                    }
                }
                if (delta < -80) {
                    if (selectPage(currentPage + 1)) {
                        effective = true
                    }
                }
                // previousPage was read before selectPage changed currentPage, so this dims the
                // dot of the page just left, while selectPage has already highlighted the new one.
                if (effective) {
                    val curLbl = getPageIndicator(previousPage)
                    val context = acHost
                    if (context != null && curLbl != null) {
                        val selectedColor = ContextCompat.getColor(context, ColorIds.indicatorUnselected)
                            curLbl.setTextColor(selectedColor)
                    }
                }
            }
        }
        return true
    }

    protected open fun onBeforeBack() {}
    protected fun getPager(): TutorialPager? {
        return pager
    }

    protected fun getCurrentPage(): Int  {
        return currentPage
    }

    /**
     * Indexes 0 to 9 map to their own dot; any other index, including -1, returns dot0.
     */
    protected fun getPageIndicator(idx: Int): TextView? {
        return when (idx) {
            0 -> dot0
            1 -> dot1
            2 -> dot2
            3 -> dot3
            4 -> dot4
            5 -> dot5
            6 -> dot6
            7 -> dot7
            8 -> dot8
            9 -> dot9
            else -> dot0
        }
    }

    /**
     * Reads the onboarding JSON array through AssetUtil and turns each object into an ACViewPage;
     * an entry whose parsing throws is logged and skipped. Returns null when there is no host or
     * the array could not be loaded, which makes onCreateView stop right after wiring the close
     * button.
     */
    protected open fun loadPager(): TutorialPager? {
        val context = acHost
        if (context != null) {
            val array = AssetUtil.loadJsonArray(context, "config", "onboarding.json")
            if (array != null) {
                val pages = ArrayList<ACViewPage>(array.length())
                for (i in 0 until array.length()) {
                    try {
                        val jObj = array.getJSONObject(i)
                        val instruction = ACViewPage(jObj)
                        pages.add(instruction)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                pageCount = array.length()
                return TutorialPager(context, pages)
            }
        }
        return null
    }

    protected open fun onViewReady() {}

    /**
     * Returns false without changing anything when there is no pager or pos lies outside 0 until
     * getCount(); on success it commits one transaction that replaces the shown fragment and
     * updates currentPage.
     */
    fun selectPage(pos: Int): Boolean {
        val pg = pager
        if (pg != null && pos >= 0 && pos < pg.getCount()) {

            // validate label state
            val curLbl = getPageIndicator(pos)
            val context = acHost
            if (context != null && curLbl != null) {
                val selectedColor = ContextCompat.getColor(context, ColorIds.indicatorSelected)
                curLbl.setTextColor(selectedColor)
            }
            if (pager?.getPage(pos) != null && acHost != null) {

                // get and store new page fragment
                val transaction = childFragmentManager.beginTransaction()
                // no animation when the first page is shown initially
                if (currentPage >= pos || pos != 0) {
                    if (currentPage < pos && pos != 0) {
                        transaction?.setCustomAnimations(AnimIds.pageForwardEnter, AnimIds.pageForwardExit)
                    } else {
                        transaction?.setCustomAnimations(AnimIds.pageBackEnter, AnimIds.pageBackExit)
                    }
                }
                var newFragment = pager?.createPageFragment(pos);

                // remove current page
                (currentFragment ?: childFragmentManager.findFragmentById(ViewIds.pageContainer))?.let {
                    transaction?.remove(it)
                }

                if (newFragment != null) {
                    transaction?.add(ViewIds.pageContainer, newFragment);
                    currentFragment = newFragment
                }

                // set new current page
                transaction?.commit()
                // Updated only here, after a successful swap, so the next swipe starts from the
                // page actually shown.
                currentPage = pos
                return true
            }
        }
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bun: Bundle?): View {
        super.onCreateView(inflater, container, bun)

        // inflate layout
        val view = inflater.inflate(LayoutIds.fragmentOnboarding, container, false)

        // get relevant views
        frameLayout = view.findViewById(ViewIds.onboardingFrame)
        controlBar = view.findViewById(ViewIds.pageContainer)
        touchArea = view.findViewById(ViewIds.touchArea)
        dot0 = view.findViewById(ViewIds.dot0)
        dot1 = view.findViewById(ViewIds.dot1)
        dot2 = view.findViewById(ViewIds.dot2)
        dot3 = view.findViewById(ViewIds.dot3)
        dot4 = view.findViewById(ViewIds.dot4)
        dot5 = view.findViewById(ViewIds.dot5)
        dot6 = view.findViewById(ViewIds.dot6)
        dot7 = view.findViewById(ViewIds.dot7)
        dot8 = view.findViewById(ViewIds.dot8)
        dot9 = view.findViewById(ViewIds.dot9)


        // close button
        val btnClose = view.findViewById<TextView>(ViewIds.closeButton)
        btnClose.setOnClickListener(this::onCloseClicked)
        btnClose.typeface = acHost?.iconTypefaces?.getTypeface("fontawesome")
        btnClose.text = acHost?.getIconGlyph(2000, "fa-times-circle")

        // load pager
        pager = loadPager()
        // Without a pager the view is returned with no page, no swipe handling, no visible dots
        // and no onViewReady call.
        if (pager == null) {
            return view
        }

        // load first page
        selectPage(0)

        // attach touch handlers
        touchArea?.setOnTouchListener(this::onTouch)

        // show page indicators
        for (i in 0 until pageCount) {
            val l = getPageIndicator(i)
            l?.visibility = View.VISIBLE
        }

        // signal end of view
        onViewReady()

        return view
    }

    /**
     * Lets a subclass that supplies its own loadPager set how many dots onCreateView reveals.
     */
    protected fun setPageCount(r: Int) {
        this.pageCount = r
    }
}
