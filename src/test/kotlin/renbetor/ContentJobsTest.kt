/*
 * Runs end-to-end Robolectric tests of the symptom checker, instructions, first aid, dosage,
 * medications and parent advice screens against a local HTTP content server. startAndOpenTile
 * rewrites the env config, sets the module prefs, starts the host, waits for the content tables
 * and the landing menu, and then executes one tile's action. After that, top() waits for each
 * expected fragment in turn, so every step follows the order in which screens appear.
 * RecyclerViews are driven through laidOut, click and rows, which give a list a fixed size so its
 * view holders bind, and pages are read from the WebView shadow.
 */
package renbetor

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.menu.DynamicMenuFragment
import app.menu.TileMenuFragment
import app.miteren.MiteRenFragment
import app.miteren.SpecialTopicFragment
import com.pelrolin.myach.AppRun
import com.pelrolin.myach.HostActivity
import com.pelrolin.myach.R
import com.velvetro.ccframework.fragment.MedicationsFragment
import com.velvetro.ccframework.fragment.WebContentFragment
import com.velvetro.ccframework.renbetor.data.content.SCDosage
import com.velvetro.ccframework.renbetor.data.content.SCTopic_Advice
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInServers
import java.io.File

/** Symptom checker, instructions, first aid, dosage, parent advice against the stand-in content server. */
@RunWith(RobolectricTestRunner::class)
class ContentJobsTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own server, and stop()
     * shuts it down afterwards.
     */
    private val server = StandInServers.start(https = false)
    /**
     * Assigned only in startAndOpenTile; any helper that reads it before then throws.
     */
    private lateinit var host: HostActivity

    @After
    fun stop() = server.stop()

    private inline fun <reified F : Fragment> top(): F {
        // The wait succeeds only when F is the most recently shown fragment, so an older F further
        // down the stack does not count.
        AppRun.waitFor(F::class.java.simpleName) { AppRun.shown(host).lastOrNull() is F }
        return AppRun.shown(host).last() as F
    }

    private fun RecyclerView.laidOut() = apply {
        // Exact 1080 by 1920 specs give the list a real size, so rows inside that height bind.
        // Rows beyond it stay unbound and read as empty text.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /**
     * Flattens a view tree depth-first and joins children with a bar, so a row with a title and a
     * subtitle reads as title|subtitle. Non-text leaves and null give empty segments.
     */
    private fun texts(v: View?): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString("|") { texts(v.getChildAt(it)) }
        else -> ""
    }

    /** Clicks the first row showing [text], waiting until the list has it. */
    private fun RecyclerView.click(text: String) {
        // Stays -1 until a bound row contains the text. The wait repeats the layout and the
        // search, and when the list has no adapter yet it counts zero items.
        var row = -1
        AppRun.waitFor("row $text") {
            laidOut()
            row = (0 until (adapter?.itemCount ?: 0)).firstOrNull { texts(findViewHolderForAdapterPosition(it)?.itemView).contains(text) } ?: -1
            row >= 0
        }
        findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        AppRun.idle()
    }

    /**
     * Returns one flattened string per adapter position after a layout pass, with an empty string
     * for each position that has no bound holder.
     */
    private fun rows(list: RecyclerView) = list.laidOut().let { (0 until (it.adapter?.itemCount ?: 0)).map { i -> texts(it.findViewHolderForAdapterPosition(i)?.itemView) } }

    private fun html(f: Fragment): String {
        val web = f.requireView().findViewById<WebView>(R.id.webView)
        // Pages load asynchronously, so this waits for the first recorded loadDataWithBaseURL
        // before reading the data.
        AppRun.waitFor("page of ${f.javaClass.simpleName}") { shadowOf(web).lastLoadDataWithBaseURL != null }
        return shadowOf(web).lastLoadDataWithBaseURL.data
    }

    private fun <V : View> Fragment.view(id: Int): V = requireView().findViewById(id)

    /** Starts the app on the stand-in server, module onboarding already declined, waits for the content tables, opens the main tile titled [tile]. */
    private fun startAndOpenTile(tile: String) {
        // the DALVEZO sync is pointed at a closed port: the stand-in's sync content would swap the landing menu mid-test
        val env = com.google.gson.JsonParser.parseString(server.acEnvJson()).asJsonObject
        // Only apiServerBase is replaced; the rest of the server's env JSON is kept and written to
        // the config file before the host starts.
        env.addProperty("apiServerBase", "http://127.0.0.1:9/")
        AppRun.writeFile("config/ac_env.json", env.toString())
        // commit() writes the four module flags synchronously, so they are stored before startHost
        // runs.
        AppRun.prefs().edit().putBoolean("ModSCDontShow", false).putBoolean("ModSBDontShow", false)
            .putBoolean("ModPDontShow", false).putBoolean("ModMDontShow", false).commit()
        host = AppRun.startHost()
        // The tables are filled once the dosages list is non-empty, and screens opened after this
        // point depend on that content.
        AppRun.waitFor("content tables") { host.getLocaleHelper()!!.getDosages(false).isNotEmpty() }
        AppRun.waitFor("landing menu") { AppRun.shown(host).any { it is TileMenuFragment } }
        // what the tile's click listener runs (some tile rows fail to bind their icons, so their views are not reliable)
        host.getMenu()!!.sections!![0].elements!!.first { it.title == tile }.makeCCAction(host).getSubclassAction().execute()
        AppRun.idle()
    }

    private fun enterAge(years: String): SymptomBrowserFragment {
        startAndOpenTile("Symptoms")
        // Submitting a valid age on the profile screen leads to the symptom browser, which the
        // returning top() waits for.
        val select = top<ProfileSelectFragment>()
        select.view<EditText>(R.id.edittext_age).setText(years)
        select.view<View>(R.id.btn_submit_age).performClick()
        return top()
    }

    @Test
    fun bodyAreaTopicQuestionsTriageOptionsAndCareAdvice() {
        val browser = enterAge("2")
        val web = browser.view<WebView>(R.id.body_map_web_view)
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("bodyarea://chest"))
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "bodyarea://chest")
        top<TopicListFragment>().view<RecyclerView>(R.id.recyclerView).click("Cough")
        top<ProblemFragment>().view<View>(R.id.what_to_do_view).performClick()
        top<WhatToDoFragment>().view<RecyclerView>(R.id.symptomList).click("Mild cough")
        val options = top<SymptomSummaryFragment>().view<RecyclerView>(R.id.menu_list)
        AppRun.waitFor("triage options") { options.adapter != null }
        // Exactly two triage options are expected here. Row 0 needs a doctor profile, and with
        // none it only shows the no_profile_doctor toast and stays, so Care advice can be clicked
        // next.
        assertEquals(2, rows(options).size)
        AppRun.clickRow(options, 0)
        assertEquals(host.getString(R.string.no_profile_doctor), ShadowToast.getTextOfLatestToast())
        options.click("Care advice")
        assertTrue(html(top<MiteRenFragment>()).contains("Give warm fluids."))
    }

    @Test
    fun ageEntryRejectsZeroAndAgesFromTwentyOneYearsInThePediatricApp() {
        startAndOpenTile("Symptoms")
        val select = top<ProfileSelectFragment>()
        val error = select.view<TextView>(R.id.tv_input_age_error)
        // Both bounds are rejected with different messages: 0 shows the general age-limit error
        // and 21 the pediatric one. In both cases the age screen stays on top.
        for (age in listOf("0", "21")) {
            select.view<EditText>(R.id.edittext_age).setText(age)
            select.view<View>(R.id.btn_submit_age).performClick()
            AppRun.idle()
            assertEquals(View.VISIBLE, error.visibility)
            assertEquals(host.getString(if (age == "0") R.string.error_age_limit else R.string.error_age_pediatric_limit), error.text.toString())
            assertTrue(AppRun.shown(host).last() is ProfileSelectFragment)
        }
        // 20 is accepted, so 20 is the highest age that passes into the symptom browser.
        select.view<EditText>(R.id.edittext_age).setText("20")
        select.view<View>(R.id.btn_submit_age).performClick()
        top<SymptomBrowserFragment>()
    }

    @Test
    fun instructionsOpenSupplementalMenuAndSpecialTopic() {
        startAndOpenTile("Symptoms")
        top<ProfileSelectFragment>().view<View>(R.id.btn_symptoms).performClick()
        // The instructions button leads to a dynamic menu, and its row opens a special-topic page.
        top<DynamicMenuFragment>().view<RecyclerView>(R.id.dymenuRV).click("How to use this guide")
        assertTrue(html(top<SpecialTopicFragment>()).contains("Pick a symptom, answer the questions"))
    }

    @Test
    fun firstAidSearchOpensTopicWithItsImageKeptAndZoomed() {
        startAndOpenTile("First Aid")
        val fa = top<FirstAidFragment>()
        val list = fa.view<RecyclerView>(R.id.firstAidList)
        // The wait is for the unfiltered list to fill. Typing is then expected to filter at once
        // to Burns alone, and substringBefore drops the later text segments of each row.
        AppRun.waitFor("first aid titles") { rows(list).any { it.startsWith("Choking") } }
        fa.view<EditText>(R.id.searchText).setText("burn")
        assertEquals(listOf("Burns"), rows(list).map { it.substringBefore("|") })
        list.click("Burns")
        val topic = top<SpecialTopicFragment>()
        val page = html(topic)
        assertTrue(page.contains("Cool the burn with running water."))
        // The topic's image must be saved under the locale folder in the app's files dir, not only
        // referenced by the page.
        assertTrue(File(host.filesDir, "sc/en-US/tiny.png").length() > 0)
        val web = topic.view<WebView>(R.id.webView)
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, Regex("zoom://[^\"]+").find(page)!!.value)
        AppRun.idle()
        val zoomed = shadowOf(top<WebContentFragment>().view<WebView>(R.id.web_view)).lastLoadDataWithBaseURL.data
        assertTrue(zoomed.contains("<img width=\"100%\"") && zoomed.contains("tiny.png"))
    }

    @Test
    fun dosageLinkInCareAdviceOpensDosagePage() {
        val browser = enterAge("2")
        val search = browser.view<EditText>(R.id.search_field)
        // The focus listener is called directly before typing, so whatever the field does when it
        // gains focus has run before the search text changes.
        search.onFocusChangeListener.onFocusChange(search, true)
        search.setText("fever")
        browser.view<RecyclerView>(R.id.symptom_list).click("Fever")
        top<ProblemFragment>().view<View>(R.id.care_advice_view).performClick()
        val advice = top<MiteRenFragment>()
        assertTrue(html(advice).contains("dosage://Acetaminophen"))
        val web = advice.view<WebView>(R.id.webView)
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "dosage://Acetaminophen")
        val page = html(top<SpecialTopicFragment>())
        // At age 2 the dosage page shows the child dose and leaves out the adult one.
        assertTrue(page.contains("Child dose: 15 mg per kg") && !page.contains("Adult dose"))
    }

    @Test
    fun careAdviceLinksLowercaseDosageOnceAndItsEmailKeepsLinksListsAndClosingText() {
        startAndOpenTile("Symptoms")
        val cp = host.getLocaleHelper()!!
        (cp.getDosages(true) as MutableList<SCDosage>).add(SCDosage(JSONObject().put("title", "cetirizine")))
        fun advice(text: String) = SCTopic_Advice(JSONObject().put("text", text), true, cp)
        assertEquals("Try <a href=\"dosage://cetirizine\">cetirizine</a>.", advice("Try cetirizine.").getAdjustedText())
        // The email form keeps paragraphs and anchors. An ordered list becomes a line break, five
        // non-breaking spaces and numbered items such as 1. Rest, and a bare < in the closing text
        // stays as it is.
        assertEquals("<p>See <a href=\"https://peds.example/Fever\">this</a>.</p><br>" + "&nbsp;".repeat(5) + "<br>1.&nbsp;&nbspRest Call if temp < 38",
            advice("<p>See <a href=\"https://peds.example/Fever\">this</a>.</p><ol type=\"1\"><li>Rest</li></ol> Call if temp < 38").getAdviceEmail())
    }

    @Test
    fun childDosageTableFromMedicationsListsTheChildDosages() {
        startAndOpenTile("Medications")
        // The second row of the medications screen opens the child dosage table.
        top<MedicationsFragment>().view<View>(R.id.second_row).performClick()
        val list = top<DosageTableFragment>().view<RecyclerView>(R.id.recyclerView)
        AppRun.waitFor("dosage rows") { rows(list).isNotEmpty() }
        // Rows load asynchronously, so the check runs after the wait and looks for any row that
        // names the expected medicine.
        assertTrue(rows(list).any { it.contains("Panadol") })
    }

    @Test
    fun parentAdviceCategoryTopicListAndPage() {
        startAndOpenTile("Parent Advice")
        // Parent advice goes from a category list to that category's topic list, and then to a
        // special-topic page.
        top<ParentAdviceFragment>().view<RecyclerView>(R.id.content_list).click("Sleep")
        top<TopicListFragment>().view<RecyclerView>(R.id.recyclerView).click("Bedtime routines")
        assertTrue(html(top<SpecialTopicFragment>()).contains("Keep the same bedtime every night."))
    }
}
