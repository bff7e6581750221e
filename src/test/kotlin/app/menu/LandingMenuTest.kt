package app.menu

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.miteren.CCMustacheFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.pelrolin.myach.AppRun
import com.pelrolin.myach.HostActivity
import com.pelrolin.myach.R
import com.velvetro.acframework.data.ACNotification
import com.velvetro.ccframework.adapter.cc.dmenu.CCImageButtonMenuAdapter
import com.velvetro.ccframework.fragment.ContactFragment
import com.velvetro.ccframework.fragment.FeedbackFragment
import com.velvetro.ccframework.fragment.MedicationsFragment
import com.velvetro.ccframework.fragment.ProfilesFragment
import com.velvetro.ccframework.fragment.SettingsFragment
import com.velvetro.cfframework.view.CFContactSearchFragment
import com.velvetro.cfframework.view.CFFavoritesFragment
import renbetor.FirstAidFragment
import renbetor.ParentAdviceFragment
import renbetor.ProfileSelectFragment
import onboarding.OnboardingGroupFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LandingMenuTest {

    /**
     * The last shown fragment of type T is taken as the topmost one.
     */
    private inline fun <reified T : Fragment> top(host: HostActivity): T = AppRun.shown(host).filterIsInstance<T>().last()

    private fun list(f: Fragment, id: Int) = f.requireView().findViewById<RecyclerView>(id)

    /**
     * Idling after back lets the pop finish before the next fragment lookup.
     */
    private fun back(host: HostActivity) { host.onBackPressedDispatcher.onBackPressed(); AppRun.idle() }

    @Test
    fun landingTilesOpenTheirViewsAndMenus() {
        val host = AppRun.startHost()
        // ver.notifications_menu is 2 and the app is not a drawer: the inbox icon shows; the help icon is the action icon
        assertEquals(View.VISIBLE, host.findViewById<TextView>(R.id.navIcon).visibility)
        val help = host.findViewById<TextView>(R.id.actionIcon)
        assertEquals(View.VISIBLE, help.visibility)
        // The store starts empty here, so one added notification makes the caption read 1.
        host.notificationStore.addNotification(ACNotification("Flu", "Shots", null).apply { messageId = "m1" }); AppRun.idle()
        assertEquals("1", host.findViewById<TextView>(R.id.caption).text.toString())
        help.performClick(); AppRun.idle()
        assertTrue(AppRun.shown(host).any { it is OnboardingGroupFragment })
        back(host)

        // The order follows the big tile rows, 0 to 5.
        val views = listOf(ProfileSelectFragment::class, FirstAidFragment::class, ParentAdviceFragment::class,
            ProfilesFragment::class, MedicationsFragment::class, CFContactSearchFragment::class)
        views.forEachIndexed { i, k ->
            AppRun.clickRow(list(top<TileMenuFragment>(host), R.id.fragMenuMainRecyclerviewId), i)
            assertTrue(k.simpleName, AppRun.shown(host).any { k.isInstance(it) })
            // The test goes back to the landing menu each time, so the next row index refers to
            // the landing tiles.
            host.showLandingMenu(); AppRun.idle()
        }
        // Rows 0 to 2 of the small grid open other screens and are checked below.
        listOf(3 to CFFavoritesFragment::class, 4 to SettingsFragment::class, 5 to FeedbackFragment::class).forEach { (i, k) ->
            AppRun.clickRow(list(top<TileMenuFragment>(host), R.id.fragMenuMainSmallRecyclerviewId), i)
            assertTrue(k.simpleName, AppRun.shown(host).any { k.isInstance(it) })
            host.showLandingMenu(); AppRun.idle()
        }
        val small = list(top<TileMenuFragment>(host), R.id.fragMenuMainSmallRecyclerviewId)
        AppRun.clickRow(small, 0)
        // Clicking row 0 binds its view holder, and its icon text must carry a background.
        assertNotNull("white glyphs need a backing", small.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.gridItemIconText).background)
        assertEquals("Pelrolin Pediatrics", top<ContactFragment>(host).requireView().findViewById<TextView>(R.id.contact_title).text)
        back(host)
        AppRun.clickRow(list(top<TileMenuFragment>(host), R.id.fragMenuMainSmallRecyclerviewId), 1)
        assertTrue(AppRun.shown(host).any { it is CCMustacheFragment })
        back(host)
        AppRun.clickRow(list(top<TileMenuFragment>(host), R.id.fragMenuMainSmallRecyclerviewId), 2)
        val more = top<ButtonMenuFragment>(host)
        assertEquals(6, list(more, R.id.menuList).adapter!!.itemCount) // header + 5 buttons
        AppRun.clickRow(list(more, R.id.menuList), 2) // "Clinic list" -> CCListMenu resource 4
        // The clinic list has three rows.
        assertEquals(3, list(top<ListMenuFragment>(host), R.id.menuList).adapter!!.itemCount)
        back(host)
        AppRun.clickRow(list(top<ButtonMenuFragment>(host), R.id.menuList), 3) // "Tips" -> CCImageButtonMenu resource 5
        assertEquals("Tips", top<ButtonMenuFragment>(host).title)
        assertTrue(list(top<ButtonMenuFragment>(host), R.id.menuList).adapter is CCImageButtonMenuAdapter)
    }

    @Test
    fun aStoredClinicMissingFromContentIsClearedAndTheHeaderAsksForOne() {
        // Contact 99 is not in the shipped content.
        AppRun.prefs().edit().putString("SelectedContact", "99").putString("SelectedContactTemplate", "office").commit()
        val host = AppRun.startHost()
        // EMPTY is the value stored for a cleared selection.
        assertEquals("EMPTY", AppRun.prefs().getString("SelectedContact", null))
        assertEquals(host.formatString(R.string.nothing_selected_value, "Clinic"),
            top<TileMenuFragment>(host).requireView().findViewById<TextView>(R.id.tileSectionSubtitleId).text.toString())
    }

    @Test
    fun myClinicHeaderSelectsStoresAndClearsTheContact() {
        val host = AppRun.startHost()
        val header = top<TileMenuFragment>(host).requireView()
        assertEquals(View.VISIBLE, header.findViewById<View>(R.id.tileSectionLid).visibility)
        header.findViewById<View>(R.id.tileSectionHeader).performClick(); AppRun.idle()
        // Row 2 is the one whose contact is checked below as Northside Clinic.
        AppRun.clickRow(list(top<ListMenuFragment>(host), R.id.menuList), 2) // header row, then Northside Clinic
        val contact = top<ContactFragment>(host)
        contact.requireView().findViewById<View>(R.id.siv_action_container).performClick(); AppRun.idle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick(); AppRun.idle()
        assertEquals("2", AppRun.prefs().getString("SelectedContact", null))
        assertEquals("office", AppRun.prefs().getString("SelectedContactTemplate", null))

        host.showLandingMenu(); AppRun.idle()
        val shown = top<TileMenuFragment>(host).requireView()
        assertEquals("Northside Clinic", shown.findViewById<TextView>(R.id.tileSectionSubtitleId).text)
        // With a clinic stored, the header opens that contact, and confirming its action clears
        // the selection.
        shown.findViewById<View>(R.id.tileSectionHeader).performClick(); AppRun.idle()
        top<ContactFragment>(host).requireView().findViewById<View>(R.id.siv_action_container).performClick(); AppRun.idle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick(); AppRun.idle()
        assertEquals("EMPTY", AppRun.prefs().getString("SelectedContact", null))
    }
}
