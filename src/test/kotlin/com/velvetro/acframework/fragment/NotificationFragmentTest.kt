/*
 * Tests the notification inbox, the cap on stored notifications and the notification topic
 * settings under Robolectric. State is seeded before the host starts, by writing JSON files into
 * the app's files dir with AppRun.writeFile and by presetting the Firebase topic set. Results are
 * read back from started activities, a fragment tag, the Firebase topic set and the prefs file on
 * disk. Lists are measured and laid out by hand before rows are clicked, because only then do
 * their view holders exist.
 */
package com.velvetro.acframework.fragment

import android.view.View
import android.widget.ListView
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.FirebaseMessaging
import com.pelrolin.myach.AppRun
import com.pelrolin.myach.R
import com.velvetro.acframework.data.ACNotification
import com.velvetro.acframework.data.NotificationList
import com.velvetro.ccframework.fragment.NotificationSettingsFragment
import com.velvetro.ccframework.fragment.SettingsFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NotificationFragmentTest {
    @Test
    fun inboxIconListsNotificationsAndRowsOpenTheirUrlOrAction() {
        // The shipped navigation style is not a drawer: the landing tile menu shows the inbox icon.
        AppRun.writeFile("notifications.json", """{"list":[
            {"title":"Flu shots","message":"Clinics open","url":"https://peds.example/flu","messageId":"1","send_at":2},
            {"title":"Call us","message":"Questions?","action":"acaction://dial?phone=5551234","messageId":"2","send_at":1},
            {"title":"Share","message":"Tell a friend","action":"acaction://shareApplication","messageId":"3","send_at":0},
            {"title":"Guide","message":"Read","action":"acaction://openURL?url=https://peds.example/flu?age=2%26lang=en","messageId":"4","send_at":0}]}""")
        // The four seeded rows cover a plain url field and three action links. The openURL link
        // encodes its inner ampersand as %26, so it stays inside the url parameter, and the last
        // row check expects it decoded back to &.
        val host = AppRun.startHost()
        host.findViewById<View>(R.id.navIcon).performClick()
        AppRun.idle()
        val list = AppRun.shown(host).filterIsInstance<NotificationFragment>().single()
            .requireView().findViewById<RecyclerView>(R.id.notificationList)
        // Without a measure and layout pass no view holders are bound, and
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        // Opening the inbox has to leave nothing unviewed before any row is clicked.
        assertEquals(0, host.notificationStore.countUnviewed())
        // Rows are ordered by descending send_at, so position 0 is the send_at 2 entry and
        // position 1 the send_at 1 entry. The last two tie at 0 and are expected in file order.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("https://peds.example/flu", shadowOf(host).nextStartedActivity.dataString)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The dial action turns its phone parameter into a tel: URI and starts an activity with
        // it.
        assertEquals("tel:5551234", shadowOf(host).nextStartedActivity.dataString)
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        AppRun.idle()
        // Sharing adds a fragment tagged shareApplication instead of starting an activity, and
        // that fragment exists only after idling.
        assertNotNull(host.supportFragmentManager.findFragmentByTag("shareApplication"))
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        assertEquals("https://peds.example/flu?age=2&lang=en", shadowOf(host).nextStartedActivity.dataString)
    }

    @Test
    fun fullListDropsTheOldestNotification() {
        // Adds 101 entries with send_at 1 to 101. The list keeps 100 entries, newest first, so the
        // send_at 1 entry is dropped and the read-back runs from 101 down to 2.
        val list = NotificationList()
        (1..101).forEach { list.addNotification(ACNotification().apply { messageId = "$it"; send_at = it.toLong() }) }
        assertEquals((101 downTo 2).toList(), (0 until list.size()).map { list.getNotification(it).send_at.toInt() })
    }

    @Test
    fun settingsTogglesMenuTopicsKeepsThemAndSubscribes() {
        // The stored prefs and the Firebase topic set both start with news only, so the test can
        // see each of them change after toggling.
        AppRun.writeFile("notificationPrefs.json", """{"news":true}""")
        FirebaseMessaging.getInstance().subscribedTopics.apply { clear(); add("news") }
        val host = AppRun.startHost()
        // Opens Settings the way its menu element would, by building the element's action from
        // menu 1 and executing it, instead of clicking a view.
        host.getDalveZo()!!.getMenu(1)!!.sections!!.flatMap { it.elements!! }.first { it.title == "Settings" }
            .makeCCAction(host).getSubclassAction().execute()
        AppRun.idle()
        AppRun.shown(host).filterIsInstance<SettingsFragment>().single().requireView()
            .findViewById<View>(R.id.fragment_row).performClick()
        AppRun.idle()
        val list = AppRun.shown(host).filterIsInstance<NotificationSettingsFragment>().single()
            .requireView().findViewById<ListView>(R.id.settings_list)
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        // Each switch's tag holds its topic name, and mapNotNull skips list rows that have no
        // toggle.
        val switches = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<Switch>(R.id.toggle) }
        assertEquals(listOf("flu" to false, "news" to true), switches.map { it.tag to it.isChecked })
        // Clicking every switch inverts each one, so flu turns on and news turns off.
        switches.forEach { it.performClick() }
        host.onBackPressed()
        AppRun.idle()
        // These checks run after back and idle, so they cover whatever the settings screen has
        // applied by then: Firebase holds only flu, and the prefs file records flu true and news
        // false.
        assertEquals(setOf("flu"), FirebaseMessaging.getInstance().subscribedTopics.toSet())
        val prefs = JSONObject(File(AppRun.app.filesDir, "notificationPrefs.json").readText())
        assertEquals(true to false, prefs.getBoolean("flu") to prefs.getBoolean("news"))
    }
}
