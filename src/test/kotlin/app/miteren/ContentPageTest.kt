/*
 * Runs Robolectric tests of the Mustache-rendered content pages. Each test starts the host through
 * AppRun and reaches a page by clicking menu rows or by executing a show-view action. It then
 * reads the HTML that the WebView shadow last recorded. Links are checked by handing URLs to the
 * page's WebView client and inspecting the next started activity or the latest dialog, so each
 * link check drains queued work with AppRun.idle() first. The final test calls buildActionJson on
 * a fragment that was never attached.
 */
package app.miteren

import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import app.menu.ButtonMenuFragment
import app.menu.TileMenuFragment
import com.pelrolin.myach.AppRun
import com.pelrolin.myach.HostActivity
import com.pelrolin.myach.R
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.acframework.fragment.MustacheFragment
import com.velvetro.cfframework.view.CFMustacheFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ContentPageTest {

    /**
     * Reads the data of the last loadDataWithBaseURL call recorded by the shadow, so it only works
     * for pages rendered through that method after they have loaded.
     */
    private fun html(f: MustacheFragment): String {
        val web = f.requireView().findViewById<WebView>(R.id.webView)
        return shadowOf(web).lastLoadDataWithBaseURL.data
    }

    /**
     * Fails unless the client claims the URL by returning true. It then idles so any launch is
     * recorded and returns the next unconsumed started intent, which is null when the link started
     * nothing.
     */
    private fun link(host: HostActivity, f: MustacheFragment, url: String): Intent? {
        val web = f.requireView().findViewById<WebView>(R.id.webView)
        assertTrue(url, shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url))
        AppRun.idle()
        return shadowOf(host).nextStartedActivity
    }

    @Test
    fun whenToCallRendersInMasterWithHostColoursAndItsLinksRunActions() {
        val host = AppRun.startHost()
        // Takes the most recent tile menu, since earlier ones may still sit lower in the shown
        // list; row 1 of its small recycler opens the page under test.
        val landing = AppRun.shown(host).filterIsInstance<TileMenuFragment>().last()
        AppRun.clickRow(landing.requireView().findViewById(R.id.fragMenuMainSmallRecyclerviewId), 1)
        val page = AppRun.shown(host).filterIsInstance<CCMustacheFragment>().last()
        val text = html(page)
        // The template body and the host's heading colour must both appear, which shows that the
        // host's colours were merged into the rendered styles.
        assertTrue(text, text.contains("<h1>When to Call</h1>") && text.contains("h1{color:#1E5AA8}"))
        assertTrue(text, text.contains("color:#212121;background:#ffffff;"))
        assertEquals("When to Call", host.findViewById<android.widget.TextView>(R.id.title).text)

        assertEquals("tel:5551234567", link(host, page, "tel:5551234567")!!.data.toString())
        // The mail link's intent wraps the actual mail intent in EXTRA_INTENT. Only the prefix of
        // its data is compared, so anything appended after the address still passes.
        val mail = link(host, page, "mailto:office@pelrolin.example")!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(mail.data.toString().startsWith("mailto:office@pelrolin.example"))
        assertEquals("https://pelrolin.example/fever?age=2&lang=en", link(host, page, "https://pelrolin.example/fever?age=2&lang=en")!!.data.toString())
        // An action link starts no activity, so its effect is checked through the dialog that the
        // alert action shows.
        link(host, page, "acaction://ccShowAlert?resource=flu&item=flu")
        assertNotNull(ShadowDialog.getLatestDialog())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun pageWithAMissingTemplateStillOpens() {
        val host = AppRun.startHost()
        // Runs the action directly with a template name that has no file behind it, to show the
        // fragment still opens instead of the action failing.
        val show = ACShowViewAction(host).apply { view = "CCWebview"; template = "nosuchpage" }
        assertTrue(show.execute())
        AppRun.idle()
        assertTrue(AppRun.shown(host).last() is CCMustacheFragment)
    }

    @Test
    fun acMustacheAndCfMustacheRenderTheirTemplates() {
        val host = AppRun.startHost()
        val landing = AppRun.shown(host).filterIsInstance<TileMenuFragment>().last()
        AppRun.clickRow(landing.requireView().findViewById(R.id.fragMenuMainSmallRecyclerviewId), 2)
        val more = AppRun.shown(host).filterIsInstance<ButtonMenuFragment>().last()
        AppRun.clickRow(more.requireView().findViewById(R.id.menuList), 4) // About -> ACMustache about
        val about = AppRun.shown(host).filterIsInstance<MustacheFragment>().last()
        // The expected heading is built from getHtmlColor("primary"), so the check follows
        // whatever primary colour the host defines.
        assertTrue(html(about).contains("<h1 style=\"color:" + host.getHtmlColor("primary") + "\">About this app"))
        host.onBackPressedDispatcher.onBackPressed(); AppRun.idle()
        // The menu fragment is looked up again after going back, rather than reusing the earlier
        // reference, and row 5 opens the CF page.
        AppRun.clickRow(AppRun.shown(host).filterIsInstance<ButtonMenuFragment>().last().requireView().findViewById(R.id.menuList), 5)
        val cf = AppRun.shown(host).filterIsInstance<CFMustacheFragment>().last()
        assertTrue(html(cf).contains("<h1>Find a Doctor</h1>"))
    }

    @Test
    fun actionLinksParseIntoActionJson() {
        val f = CCMustacheFragment()
        // The URL host becomes the type, and query parameters become fields with percent-decoding,
        // so %20 turns into a space. A link with parameters also gets a select_from_webview event,
        // while the parameterless call911 link gets no firebaseEvent.
        val a = f.buildActionJson("acaction://dial?phone=555%20123&item=Office")!!
        assertEquals("dial", a.getString("type"))
        assertEquals("555 123", a.getString("phone"))
        assertEquals("select_from_webview", a.getJSONObject("firebaseEvent").getString("name"))
        assertTrue(!f.buildActionJson("acaction://call911")!!.has("firebaseEvent"))
    }
}
