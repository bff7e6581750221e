/*
 * Robolectric tests that drive alert actions and check the MaterialDialog they put up. One test
 * reaches the alert through a small tile on the landing menu. The other builds an acShowAlert
 * action straight from JSON and executes it. Both then press the positive button and read the
 * intent the host activity started. The latest dialog is fetched again at each step, and all text
 * in its view is gathered recursively, so title and message are matched without knowing the
 * dialog's layout.
 */
package com.velvetro.ccframework.action

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.menu.TileMenuFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.pelrolin.myach.AppRun
import com.pelrolin.myach.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AlertActionTest {

    /**
     * Casts the most recent dialog, so a test fails with ClassCastException if the latest dialog
     * shown is not a MaterialDialog.
     */
    private fun latest() = ShadowDialog.getLatestDialog() as MaterialDialog

    /**
     * Depth-first walk: a TextView yields its one string, a ViewGroup joins its children's results
     * in child order, and any other view yields nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun fluTileShowsTheContentAlertWhoseButtonRunsItsAction() {
        val host = AppRun.startHost()
        val small = AppRun.shown(host).filterIsInstance<TileMenuFragment>().last().requireView()
            .findViewById<RecyclerView>(R.id.fragMenuMainSmallRecyclerviewId)
        // The alert is reached by row position 6 in the small tile grid, so this depends on the
        // order of the tiles.
        AppRun.clickRow(small, 6)
        val shown = texts(latest().view)
        assertEquals(true, shown.containsAll(listOf("Flu Season", "Flu shots are available at the clinic.")))
        assertEquals("Close", latest().getActionButton(WhichButton.NEGATIVE).text.toString())
        latest().getActionButton(WhichButton.POSITIVE).performClick(); AppRun.idle()
        assertEquals("tel:5551234567", shadowOf(host).nextStartedActivity.data.toString())

        // An alert action naming an unknown resource returns false from execute rather than
        // showing a dialog.
        assertFalse(CCAction(host).apply { fromJSON(JSONObject("""{"type":"ccShowAlert","resource":"nosuch"}""")) }.getSubclassAction().execute())
    }

    @Test
    fun acShowAlertShowsItsAlertJsonAndRunsTheButtonAction() {
        val host = AppRun.startHost()
        val json = """{"type":"acShowAlert","title":"Clinic closed","message":"Closed today.","timeout":0,"cancel_button_title":"OK",
            "buttons":[{"layout":{"title":"Open site"},"action":{"type":"openURL","url":"https://pelrolin.example/hours"}}]}"""
        // The single entry in "buttons" becomes the positive button, as the assertions below
        // check; cancel_button_title is not asserted here.
        CCAction(host).apply { fromJSON(JSONObject(json)) }.getSubclassAction().execute(); AppRun.idle()
        assertEquals(true, texts(latest().view).containsAll(listOf("Clinic closed", "Closed today.")))
        assertEquals("Open site", latest().getActionButton(WhichButton.POSITIVE).text.toString())
        latest().getActionButton(WhichButton.POSITIVE).performClick(); AppRun.idle()
        assertEquals("https://pelrolin.example/hours", shadowOf(host).nextStartedActivity.data.toString())
    }
}
