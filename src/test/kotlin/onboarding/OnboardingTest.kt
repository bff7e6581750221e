/*
 * Checks the onboarding flows under Robolectric. A new user sees the tutorial group, swipes a page
 * and closes it, then accepts the disclaimer. The Medications screen then shows an overlay pager
 * whose "don't show again" choice is kept in prefs. An update tutorial, named by ver.json, shows
 * once per version. The helpers expect exactly one shown fragment of a type, and open Medications
 * by laying out the main tile list and tapping position 4.
 */
package onboarding

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.miteren.InitialDisclaimerFragment
import app.menu.TileMenuFragment
import com.pelrolin.myach.AppRun
import com.pelrolin.myach.HostActivity
import com.pelrolin.myach.R
import com.velvetro.ccframework.fragment.MedicationsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    /**
     * single throws when no fragment, or more than one, of type T is shown.
     */
    private inline fun <reified T> one(host: HostActivity) = AppRun.shown(host).filterIsInstance<T>().single()

    private fun tap(v: View) { v.performClick(); AppRun.idle() }

    /**
     * The title comes from the one OnboardingImageLoader child of the group, so it shows which
     * tutorial page is current.
     */
    private fun pageTitle(host: HostActivity) =
        one<OnboardingGroupFragment>(host).childFragmentManager.fragments.filterIsInstance<OnboardingImageLoader>().single()
            .requireView().findViewById<TextView>(R.id.tutorialTitle).text.toString()

    private fun openMedications(host: HostActivity) {
        val tiles = one<TileMenuFragment>(host).requireView().findViewById<RecyclerView>(R.id.fragMenuMainRecyclerviewId)
        tiles.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        tiles.layout(0, 0, 1080, 1920)
        // Position 4 is taken to be Medications, and the next line checks that it is.
        tap(tiles.findViewHolderForAdapterPosition(4)!!.itemView)
        assertTrue(AppRun.shown(host).any { it is MedicationsFragment })
    }

    /** The page fragment the modular pager shows now, checked to sit in that pager. */
    private fun modularPage(host: HostActivity): View {
        val overlay = one<ModularOnboardingFragment>(host)
        val pager = overlay.requireView() as ViewPager
        val page = overlay.childFragmentManager.fragments.filterIsInstance<OnboardingPageFragment>()
            .single { it.requireArguments().getInt("idx") == pager.currentItem }.requireView()
        // A page fragment that exists but sits outside the pager would fail here.
        assertSame(pager, page.parent)
        return page
    }

    @Test
    fun onboardingPagesTurnAndModuleDontShowHolds() {
        // returning = false starts the host as a new user, so the tutorial group shows instead of
        // the menu.
        val host = AppRun.startHost(returning = false)
        val group = one<OnboardingGroupFragment>(host)
        assertEquals("Welcome", pageTitle(host))
        val touch = group.requireView().findViewById<View>(R.id.touchArea)
        val t = SystemClock.uptimeMillis()
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 800f, 500f, 0))
        // A leftward swipe from x 800 to x 200 across touchArea turns "Welcome" into "Find care".
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200f, 500f, 0))
        AppRun.idle()
        assertEquals("Find care", pageTitle(host))
        tap(group.requireView().findViewById(R.id.closeButton))
        // Closing the tutorial leads to the disclaimer, and accepting it leads to the tile menu
        // that openMedications needs.
        tap(one<InitialDisclaimerFragment>(host).requireView().findViewById(R.id.acceptButton))

        openMedications(host)
        modularPage(host)
        repeat(2) { host.onBackPressed(); AppRun.idle() } // the overlay left without "Don't show this again", then Medications
        openMedications(host)
        // nextLayout moves the pager on, and the page it lands on is the last, with the pharmacy
        // message.
        tap(modularPage(host).findViewById(R.id.nextLayout))
        val last = modularPage(host)
        assertEquals("Save your pharmacy to call it in one tap.", last.findViewById<TextView>(R.id.message).text.toString())
        tap(last.findViewById(R.id.checkboxLayout))
        tap(last.findViewById(R.id.closeLayout))
        assertFalse(AppRun.shown(host).any { it is ModularOnboardingFragment })
        // The default here is true, so the assertion passes only if the checkbox and the close
        // together stored false under ModMDontShow.
        assertFalse(AppRun.prefs().getBoolean("ModMDontShow", true))

        host.onBackPressed()
        AppRun.idle()
        openMedications(host)
        // After the stored choice, reopening Medications no longer shows the overlay, though
        // actionIcon still opens it when asked.
        assertFalse(AppRun.shown(host).any { it is ModularOnboardingFragment })
        tap(host.findViewById(R.id.actionIcon))
        assertTrue(AppRun.shown(host).any { it is ModularOnboardingFragment })
    }

    @Test
    fun updateOnboardingShownOncePerVersion() {
        // Version 7 names update_onboard_group 2, and the group file written next supplies its
        // single page.
        AppRun.writeFile("cc/en-US/ver.json", """{"id": 7, "status": "70_RELEASED", "nav_menu": 1,
            "notifications_menu": 2, "onboard_group": 1, "update_onboard_group": 2}""")
        AppRun.writeFile("cc/en-US/onboardGroup/2.json",
            """{"iid": 2, "name": "New", "onboards": [{"title": "What's new", "image_and": "onboard1.png", "message": "m"}]}""")
        val first = AppRun.startHost()
        assertEquals("What's new", pageTitle(first))
        // Showing the update group records updOnb2 under its group id, and this flag is what keeps
        // it from showing again.
        assertTrue(AppRun.prefs().getBoolean("updOnb2", false))
        // A second HostActivity is built directly with the same prefs. It goes straight to the
        // tile menu, since updOnb2 is already set.
        val next = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        AppRun.idle()
        assertFalse(AppRun.shown(next).any { it is OnboardingGroupFragment })
        assertTrue(AppRun.shown(next).any { it is TileMenuFragment })
    }
}
