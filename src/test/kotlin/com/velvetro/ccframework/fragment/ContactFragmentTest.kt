/*
 * Robolectric tests of the contact screen and of the template model behind it. The first test
 * opens the contact from the landing menu's small tile grid and checks its text fields. It then
 * presses each entry of the buttons grid and the fourth field, reading the intent the host started
 * after each press. The second test builds a contact and a template with Gson and checks how
 * DALVEZOContactViewModel fills dollar-prefixed tokens from the contact's properties.
 */
package com.velvetro.ccframework.fragment

import android.content.Intent
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.menu.TileMenuFragment
import com.google.gson.Gson
import com.pelrolin.myach.AppRun
import com.pelrolin.myach.R
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOContact
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOContactViewModel
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOContactViewTemplate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactFragmentTest {

    @Test
    fun ourClinicShowsTheContactAndItsButtonsDialMapAndMail() {
        val host = AppRun.startHost()
        val small = AppRun.shown(host).filterIsInstance<TileMenuFragment>().last().requireView()
            .findViewById<RecyclerView>(R.id.fragMenuMainSmallRecyclerviewId)
        AppRun.clickRow(small, 0)
        val view = AppRun.shown(host).filterIsInstance<ContactFragment>().last().requireView()
        assertEquals("Pelrolin Pediatrics", view.findViewById<TextView>(R.id.contact_title).text)
        assertEquals("Main office", view.findViewById<TextView>(R.id.contact_subtitle).text)
        assertEquals("Mon-Fri 8-5", view.findViewById<TextView>(R.id.contact_description).text)
        assertEquals("100 Main St", view.findViewById<TextView>(R.id.field_content_2).text)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.field_container_btn_2).visibility)

        val grid = view.findViewById<GridView>(R.id.buttons_grid)
        assertEquals(3, grid.adapter.count)
        // Local helper that clicks grid item i and returns the next activity the host started.
        // Robolectric's nextStartedActivity consumes each intent, so the three presses must be
        // read in order.
        fun press(i: Int): Intent { grid.performItemClick(null, i, i.toLong()); AppRun.idle(); return shadowOf(host).nextStartedActivity }
        assertEquals("tel:5551234567", press(0).data.toString())
        assertEquals("geo:39.80,-89.64?q=100 Main St Springfield, IL 62701", press(1).data.toString())
        // The started intent carries the mail intent in its EXTRA_INTENT extra, so the mailto data
        // is read from the inner intent.
        val mail = press(2).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:office@pelrolin.example?subject=Question&body=", mail.data.toString())
        // Clicking the fourth field's container starts a view intent for the site address.
        view.findViewById<View>(R.id.field_container_4).performClick(); AppRun.idle()
        assertEquals("https://pelrolin.example", shadowOf(host).nextStartedActivity.data.toString())
    }

    @Test
    fun templatedFieldsResolveOnlyWholeKnownTokensWithValues() {
        val contact = Gson().fromJson("""{"iid":"9","title":"Clinic","last_name":"Lee","office_phone":"555"}""", DALVEZOContact::class.java)
        // The ${'$'} escape puts a literal dollar sign into the Kotlin raw string, so the JSON
        // holds tokens such as $title.
        val template = Gson().fromJson("""{"iid":"t","title":"${'$'}title","subtitle":"${'$'}nosuch","fields":[
            {"title":"Phone","subtitle":"${'$'}office_phone","values":[{"name":"phone","type":"string","value":"${'$'}office_phone"}]},
            {"title":"Doctor","subtitle":"Dr. ${'$'}last_name","values":[]},
            {"title":"Mobile","subtitle":"${'$'}mobile_phone","values":[]},
            {"title":"Fax","subtitle":"Call first","values":[{"name":"phone","type":"string","value":"${'$'}home_phone"}]},
            {"title":"Note","subtitle":"Walk-ins welcome","values":[]}]}""", DALVEZOContactViewTemplate::class.java)
        val model = DALVEZOContactViewModel(contact, template)
        assertEquals("Clinic", model.title)
        // The token $nosuch matches no contact property, so the subtitle resolves to null rather
        // than keeping the raw token.
        assertEquals(null, model.subtitle)
        // Trace of the five fields. Phone has a whole token with a value and becomes 555. Doctor
        // mixes text with a token and is dropped. Mobile's token has no value and is dropped.
        // Fax's value token has no value and is dropped. Note is plain text with no values and is
        // kept as is.
        assertEquals(listOf("555", "Walk-ins welcome"), model.fields.map { it.subtitle })
        // Field values are resolved as well: the phone value's token becomes the contact's
        // office_phone.
        assertEquals("555", model.fields[0].values[0].value)
    }
}
