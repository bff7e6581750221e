/*
 * Checks under Robolectric how notifications reach the user. A message given to FirebaseMessageSvc
 * while the host runs shows an alert; its positive button opens the message's URL, and the id is
 * acknowledged to the server. A launch carrying tray extras shows the same kind of alert and runs
 * its action. A repeated id or an empty notification adds no alert and no stored entry. Dialogs
 * are found through ShadowDialog and checked by the texts in their views.
 */
package app.host

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.auth2.Installation
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.firebase.messaging.RemoteMessage
import com.pelrolin.myach.AppRun
import com.pelrolin.myach.FirebaseMessageSvc
import com.pelrolin.myach.LaunchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServers
import com.pelrolin.myach.HostActivity

@RunWith(RobolectricTestRunner::class)
class NotificationReceiverTest {
    /**
     * Depth first: a group gives its children's texts, a TextView gives its own, and any other
     * view gives nothing.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    private var current: HostActivity? = null

    /** The content sync may recreate the host, so [current] follows the resumed one. */
    private fun follow() {
        AppRun.resetSingletons()
        AppRun.followResumedHost { current = it }
    }

    /**
     * The cast fails the test if the latest dialog is not a MaterialDialog.
     */
    private fun latestDialog(): MaterialDialog = ShadowDialog.getLatestDialog() as MaterialDialog

    @Test
    fun messageToServiceShowsAlertOpenRunsUrlAndAcknowledges() {
        val s = StandInServers.start()
        try {
            AppRun.writeFile("config/ac_env.json", s.acEnvJson())
            follow()
            AppRun.startHost()
            // The start-up sync must first have stored two missed notifications.
            AppRun.waitFor("missed notifications") { current!!.notificationStore.size() == 2 }
            // About 1 s in all (20 × 50 ms), idling the main looper between sleeps so start-up
            // work settles before the message arrives.
            repeat(20) { AppRun.idle(); Thread.sleep(50) }
            val host = current!!
            // 9003 is for Spanish devices, so the English start-up sync did not add it.
            val svc = Robolectric.buildService(FirebaseMessageSvc::class.java).create().get()
            // The "url=" entry in params is the address the positive button is expected to open.
            svc.onMessageReceived(RemoteMessage(mapOf("notification_id" to "9003", "params" to "url=https://peds.example/vacunas"),
                RemoteMessage.Notification(title = "Vacunas", body = "Clinicas de vacunas")))
            AppRun.idle()
            val dialog = latestDialog()
            assertTrue(texts(dialog.window!!.decorView).containsAll(listOf("Vacunas", "Clinicas de vacunas")))
            dialog.getActionButton(WhichButton.POSITIVE).performClick()
            AppRun.idle()
            assertEquals("https://peds.example/vacunas", shadowOf(host).nextStartedActivity.dataString)
            // Acknowledgements are recorded by installation id, so the wait checks this install's
            // list for "9003".
            AppRun.waitFor("acknowledgement") { "9003" in s.acknowledgedBy(Installation.getId(AppRun.app)) }
        } finally {
            s.stop()
        }
    }

    @Test
    fun trayLaunchWithTitleShowsTheAlertAndOpenRunsItsAction() {
        AppRun.signPackage()
        // Both preferences are written before LaunchActivity is built, so it reads them when it
        // starts.
        AppRun.prefs().edit().putBoolean("Disclaimer", true).putBoolean("FirstLaunch", false).commit()
        val tray = Intent().putExtra("title", "Call us").putExtra("message", "Questions?")
            .putExtra("action_type", "acaction://dial?phone=5551234")
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, tray).setup().get()
        // Real time passes before the looper is idled, so the launch has started the host intent
        // before it is read.
        Thread.sleep(1700)
        AppRun.idle()
        // The tray extras reach the host only through the intent LaunchActivity started.
        val host = Robolectric.buildActivity(HostActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        AppRun.idle()
        val dialog = latestDialog()
        assertTrue(texts(dialog.window!!.decorView).containsAll(listOf("Call us", "Questions?")))
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        AppRun.idle()
        assertEquals("tel:5551234", shadowOf(host).nextStartedActivity.dataString)
    }

    @Test
    fun repeatedOrEmptyMessageShowsNoFurtherAlertAndTheFirstIsKept() {
        val host = AppRun.startHost()
        val svc = Robolectric.buildService(FirebaseMessageSvc::class.java).create().get()
        // Counts are taken first, so the assertions measure only what these three messages add.
        val before = ShadowDialog.getShownDialogs().size
        val stored = host.notificationStore.size()
        val note = RemoteMessage.Notification(title = "Flu shots", body = "Clinics open")
        svc.onMessageReceived(RemoteMessage(mapOf("notification_id" to "7"), note))
        svc.onMessageReceived(RemoteMessage(mapOf("notification_id" to "7"), note))
        svc.onMessageReceived(RemoteMessage(mapOf("notification_id" to "8"), RemoteMessage.Notification()))
        AppRun.idle()
        // Only the first id-7 message shows an alert and is stored. The repeat and the empty id-8
        // message add nothing.
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size)
        assertEquals(stored + 1, host.notificationStore.size())
        // The stored entry must also be written to notifications.json in filesDir.
        assertTrue(java.io.File(AppRun.app.filesDir, "notifications.json").readText().contains("Flu shots"))
    }
}
