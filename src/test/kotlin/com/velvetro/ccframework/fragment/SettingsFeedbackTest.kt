/*
 * Robolectric tests of the Settings, Feedback and content version screens. Settings and Feedback
 * tiles are found by title within the loaded menu content, so the tests do not depend on tile
 * order. Each test reads views on the resulting screen and the intents the host started. The
 * version test pushes ApiVersionFragment, picks rows, and checks the version key saved under
 * DALVEZOVer. It also checks whether the host was destroyed and which HostActivity is resumed
 * afterwards.
 */
package com.velvetro.ccframework.fragment

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.menu.TileMenuFragment
import com.pelrolin.myach.AppRun
import com.pelrolin.myach.HostActivity
import com.pelrolin.myach.R
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import app.nav.NavAnimations
import com.velvetro.acframework.fragment.BaseFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsFeedbackTest {

    /** Clicks the landing menu's small tile titled [title] and returns the fragment it shows. */
    private fun clickTile(host: HostActivity, title: String): View {
        val menu = AppRun.shown(host).first { it is TileMenuFragment }
        val tiles = menu.requireView().findViewById<RecyclerView>(R.id.fragMenuMainSmallRecyclerviewId)
        // Measures and lays out the recycler by hand so that view holders exist; without this,
        // findViewHolderForAdapterPosition returns null.
        tiles.measure(0, 0); tiles.layout(0, 0, 1080, 1920)
        // Looks up the index by title in the second section of menu 1. The !! operators fail the
        // test if that content is missing.
        val index = host.getDalveZo()!!.getMenu(1)!!.sections!![1].elements!!.indexOfFirst { it.title == title }
        tiles.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        AppRun.idle()
        // Returns the view of the most recently shown fragment, which is the screen the tile
        // opened.
        return AppRun.shown(host).last().requireView()
    }

    @Test
    fun settingsTileShowsStatusVersionPrivacyAndOpensNotificationSettings() {
        val host = AppRun.startHost()
        val view = clickTile(host, "Settings")
        assertEquals("Notifications enabled", view.findViewById<TextView>(R.id.login_status).text.toString())
        // Only the version suffix is checked; the text before it may be anything.
        assertTrue(view.findViewById<TextView>(R.id.version_text).text.endsWith(" 4.6.10"))
        view.findViewById<View>(R.id.privacy_row).performClick()
        assertEquals("https://peds.example/privacy", shadowOf(host).nextStartedActivity.dataString)
        view.findViewById<View>(R.id.account_row).performClick()
        val system = shadowOf(host).nextStartedActivity
        // The account row opens the system notification settings for this app's own package.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", system.action)
        assertEquals(host.packageName, system.getStringExtra("android.provider.extra.APP_PACKAGE"))
        view.findViewById<View>(R.id.fragment_row).performClick()
        AppRun.idle()
        assertTrue(AppRun.shown(host).last() is NotificationSettingsFragment)
    }

    @Test
    fun feedbackTileMailsSupportAddressWithVersionSubject() {
        val host = AppRun.startHost()
        val view = clickTile(host, "Feedback")
        // Sending with empty fields shows a toast and starts no activity.
        view.findViewById<View>(R.id.send_layout).performClick()
        assertEquals("Please enter your feedback.", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(host).nextStartedActivity)
        view.findViewById<EditText>(R.id.name_edit).setText("Ann")
        view.findViewById<EditText>(R.id.feedback_edit).setText("Nice app")
        view.findViewById<View>(R.id.send_layout).performClick()
        // The mail intent travels inside the started intent's EXTRA_INTENT extra.
        val mail = shadowOf(host).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // Compared without the mailto scheme: the subject carries the app version, and the body
        // puts the name and the feedback in separate blocks.
        assertEquals("support@peds.example?subject=MyAch 4.6.10 Feedback&body=Name: Ann\n\nFeedback: Nice app",
            mail.data!!.schemeSpecificPart)
    }

    @Test
    fun versionListSwitchesContentVersionAndRestarts() {
        val host = AppRun.startHost()
        host.navigateTo(ApiVersionFragment(), NavAnimations(BaseFragment.NavMode.PUSH))
        AppRun.idle()
        val list = AppRun.shown(host).last().requireView().findViewById<RecyclerView>(R.id.versionList)
        // Same manual layout as in clickTile, so every row has a view holder.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val rows = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("Published 6 1.6.0", "Preview 6", "QA 8", "Edit 9"), rows.map { it.findViewById<TextView>(R.id.titleView).text.toString() })
        rows[0].performClick()
        AppRun.idle()
        // Row 0 stores its version key and leaves the host alive; row 2 stores a different key and
        // the host is then destroyed.
        assertEquals("70_RELEASED", AppRun.prefs().getString("DALVEZOVer", null))
        assertFalse(host.isDestroyed)
        rows[2].performClick()
        AppRun.idle()
        assertEquals("30_QA", AppRun.prefs().getString("DALVEZOVer", null))
        assertTrue(host.isDestroyed)
        // After the restart exactly one HostActivity is resumed, and it reports the newly stored
        // version.
        val restarted = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single() as HostActivity
        assertEquals("30_QA", restarted.getDalveZoVersion())
    }
}
