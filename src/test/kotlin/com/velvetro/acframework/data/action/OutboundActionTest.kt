package com.velvetro.acframework.data.action

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelrolin.myach.AppRun
import com.pelrolin.myach.HostActivity
import com.pelrolin.myach.R
import com.velvetro.acframework.fragment.ShareActionsDialog
import com.velvetro.ccframework.action.CCAction
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OutboundActionTest {

    /** Runs an element's action JSON through the path the tiles use (CCAction -> subclass -> execute). */
    private fun run(host: HostActivity, json: String): Intent? {
        CCAction(host).apply { fromJSON(JSONObject(json)) }.getSubclassAction().execute()
        AppRun.idle()
        return shadowOf(host).nextStartedActivity
    }

    private fun share(host: HostActivity) = host.supportFragmentManager.findFragmentByTag("shareApplication") as ShareActionsDialog

    @Test
    fun shareAndOutboundActionsStartTheIntentsBuiltFromTheirValues() {
        val host = AppRun.startHost()
        val tab = host.findViewById<ViewGroup>(R.id.menu).getChildAt(0)
        assertEquals("Share", tab.findViewById<TextView>(R.id.tabTitle).text)
        tab.performClick(); AppRun.idle()
        val dialog = share(host).requireView()
        assertEquals(listOf("Text message", "E-mail"), listOf(R.id.shareAction1, R.id.shareAction2).map { dialog.findViewById<TextView>(it).text })
        dialog.findViewById<View>(R.id.shareAction1).performClick(); AppRun.idle()
        val sms = shadowOf(host).nextStartedActivity
        assertEquals("sms:", sms.data.toString()); assertEquals("Try the MyAch app for your child's health.", sms.getStringExtra("sms_body"))

        assertEquals("tel:5551234567", run(host, """{"type":"dial","phone":"5551234567"}""")!!.data.toString())
        assertEquals("sms:555", run(host, """{"type":"sendSMS","recipient":"555","message":"hi"}""")!!.data.toString())
        val mail = run(host, """{"type":"sendEmail","toRecipients":"a@x.example","ccRecipients":"b@x.example","subject":"Hi there","message":"<b>Body</b>"}""")!!
        assertEquals("mailto:a@x.example?subject=Hi%20there&cc=b@x.example&body=Body", mail.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data.toString())
        val map = run(host, """{"type":"showMap","lat":"1.5","lon":"2.5","title":"Clinic","streetAddress":"1 Main","city":"Town","state":"IL","zip":"60000"}""")!!
        assertEquals("geo:1.5,2.5?q=Clinic 1 Main, Town, IL 60000", map.data.toString())
        assertEquals("com.google.android.apps.maps", map.component!!.packageName)
        assertEquals("geo:0,0?q=1 Main St", run(host, """{"type":"showMap","address":"1 Main St"}""")!!.data.toString())
        assertEquals("geo:0,0?q=pharmacy", run(host, """{"type":"ccShowMap","query":"pharmacy"}""")!!.data.toString())
        assertEquals("https://x.example/", run(host, """{"type":"openURL","url":"https://x.example/"}""")!!.data.toString())
        assertEquals("myapp://open", run(host, """{"type":"appLink","androidUrl":"myapp://open","url":"https://x.example/"}""")!!.data.toString())
        assertEquals("https://x.example/", run(host, """{"type":"appLink","url":"https://x.example/"}""")!!.data.toString())
    }

    @Test
    fun tabIconColourWithAlphaIsShown() {
        AppRun.writeFile("config/nav.json", java.io.File("src/main/assets/config/nav.json").readText().replace("#1E5AA8", "#401E5AA8"))
        val tab = AppRun.startHost().findViewById<ViewGroup>(R.id.menu).getChildAt(0)
        assertEquals(0x401E5AA8, tab.findViewById<TextView>(R.id.tabIcon).currentTextColor)
    }

    @Test
    fun ccShowMapPrefersACustomGeoUrlAndNeedsQueryOrResource() {
        val host = AppRun.startHost()
        AppRun.writeFile("cc/en-US/contact/7.json", """{"iid":"7","title":"Annex","address":"5 Elm","custom_map_url":"https://maps.example/x","custom_map_url2":"geo:3,4?q=Annex"}""")
        assertEquals("geo:3,4?q=Annex", run(host, """{"type":"ccShowMap","resource":"7"}""")!!.data.toString())
        AppRun.writeFile("cc/en-US/contact/8.json", """{"iid":"8","title":"Annex","city":"Town"}""")
        assertEquals("geo:0,0?q=Town", run(host, """{"type":"ccShowMap","resource":"8"}""")!!.data.toString())
        assertFalse(CCAction(host).apply { fromJSON(JSONObject("""{"type":"ccShowMap"}""")) }.getSubclassAction().execute())
        assertFalse(CCAction(host).apply { fromJSON(JSONObject("""{"type":"ccShowMap","resource":"9"}""")) }.getSubclassAction().execute())
    }
}
