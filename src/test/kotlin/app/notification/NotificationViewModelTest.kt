package app.notification

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.auth2.Installation
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonParser
import com.pelrolin.myach.AppRun
import com.pelrolin.myach.HostActivity
import com.pelrolin.myach.R
import com.velvetro.acframework.fragment.NotificationFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServers

@RunWith(RobolectricTestRunner::class)
class NotificationViewModelTest {
    private var host: HostActivity? = null

    /** Starts the host as the phone would; the content sync may recreate it, so [host] follows the resumed one. */
    private fun start(env: String) {
        // This runs before each start, so a second start in the same test gets fresh singletons.
        AppRun.resetSingletons()
        AppRun.writeFile("config/ac_env.json", env)
        AppRun.followResumedHost { host = it }
        AppRun.startHost()
    }

    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    private fun unreadAlerts(): List<Dialog> =
        ShadowDialog.getShownDialogs().filter { texts(it.window!!.decorView).any { t -> t.contains("unread messages") } }

    /**
     * Idles until cond holds or ms runs out. The default cond never holds, so the full time always
     * passes.
     */
    private fun settle(ms: Long = 10_000, cond: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (!cond() && System.currentTimeMillis() < end) { AppRun.idle(); Thread.sleep(50) }
    }

    @Test
    fun startRegistersAddsUnacknowledgedAndTellsUnreadCount() {
        val s = StandInServers.start()
        try {
            start(s.acEnvJson())
            settle { host!!.notificationStore.size() == 2 && unreadAlerts().isNotEmpty() }
            val token = FirebaseMessaging.getInstance().token.result
            // The server must hold the same token that Firebase reports for this installation.
            assertEquals(token, JsonParser.parseString(s.registrationOf(Installation.getId(AppRun.app))).asJsonObject["token"].asString)
            // An extra second lets any late alert show, and last() takes the newest.
            settle(1000)
            val dialog = unreadAlerts().last() as MaterialDialog
            assertTrue(texts(dialog.window!!.decorView).contains("You have 2 unread messages"))
            val h = host!!
            assertEquals(setOf("Flu shots", "New hours"), (0 until 2).map { h.notificationStore.getNotification(it).title }.toSet())
            dialog.getActionButton(WhichButton.POSITIVE).performClick()
            AppRun.idle()
            val list = AppRun.shown(h).filterIsInstance<NotificationFragment>().single()
                .requireView().findViewById<RecyclerView>(R.id.notificationList)
            // Measuring and laying out the list makes the RecyclerView bind its view holders.
            list.measure(0, 0); list.layout(0, 0, 1080, 1920)
            // The store's order is not fixed, so the row is found by title.
            val flu = (0 until 2).first { h.notificationStore.getNotification(it).title == "Flu shots" }
            // The stand-in's send_at is in milliseconds, as the list reads it: a 2026 day, not one in 1970.
            assertTrue(list.findViewHolderForAdapterPosition(flu)!!.itemView.findViewById<TextView>(R.id.time).text.endsWith("/26"))
            list.findViewHolderForAdapterPosition(flu)!!.itemView.performClick()
            assertEquals("https://peds.example/flu", shadowOf(h).nextStartedActivity.dataString)
        } finally {
            s.stop()
        }
    }

    @Test
    fun refusedOrUnreachablePushServerAddsNothingAndShowsNoAlert() {
        val s = StandInServers.start()
        try {
            // Registration refused (404 at a wrong push URL), then the server gone.
            start(s.acEnvJson().replace("push/register", "push/none"))
            settle(3000)
            assertEquals(0, host!!.notificationStore.size())
            // After the servers stop, the second start points at an address that no longer
            // answers.
            s.stop()
            start(s.acEnvJson())
            settle(3000)
            assertEquals(0, host!!.notificationStore.size())
            // This covers the alerts from both starts.
            assertTrue(unreadAlerts().isEmpty())
        } finally {
            s.stop()
        }
    }
}
