/*
 * Drives the doctor directory end to end under Robolectric. Each test starts a HostActivity
 * through AppRun and reaches the search form from the main tile menu. It sets filters through
 * tagged dialog fragments, then follows the results into contact, facility, favourites and page
 * fragments. Before each test, StandInServers is started and its config is written to
 * config/cf_env.json, which the hosts started later in the test read. The helpers share a fixed
 * 1080x1920 layout so RecyclerView holders exist, and waitFor polls until work that lands later
 * has shown up on screen.
 */
package com.velvetro.cfframework.view

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.provider.ContactsContract
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.directory.CityAdapter
import app.menu.TileMenuFragment
import com.velvetro.ccframework.adapter.cc.dmenu.CCTileMenuSmallAdapter
import com.pelrolin.myach.AppRun
import com.pelrolin.myach.HostActivity
import com.pelrolin.myach.R
import com.velvetro.acframework.data.action.ACShowViewAction
import com.velvetro.cfframework.util.FavoritesStore
import cyvotec.ContactViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServers

/** Doctor directory against the stand-in auth and directory servers. */
@RunWith(RobolectricTestRunner::class)
class DirectoryTest {
    private lateinit var s: StandInServers

    @Before
    fun servers() {
        s = StandInServers.start()
        // The singletons are reset before the config is written and before any host starts, so
        // nothing kept from an earlier test carries its server addresses into this one.
        AppRun.resetSingletons()
        AppRun.writeFile("config/cf_env.json", s.cfEnvJson())
        s.installHttpsTrust()
    }

    @After
    fun stop() = s.stop()

    @Test
    fun searchFromTileThroughResultsContactAndFacility() {
        // The permissions are granted before the host starts, so the location button and the
        // add-contact button act at once. locationIsAskedForAndUsedOnceGranted leaves them
        // ungranted to cover the request path instead.
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_CONTACTS)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 41.5051; longitude = -81.6047; time = 1 }
        // This fix becomes the last known GPS location, which the current-location choice reads.
        shadowOf(AppRun.app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        val host = AppRun.startHost()
        val v = openSearch(host).requireView()
        v.findViewById<EditText>(R.id.form_name_edit).setText("alvarez")
        // Each pick opens its dialog and waits for the named row to load before tapping it, so the
        // three filters are set one after another.
        pick(host, v, R.id.group_specialty, "SpecialtyDialog", R.id.specialtyList, "Pediatrics")
        pick(host, v, R.id.group_insurance, "InsuranceDialog", R.id.dialogList, "Aetna")
        pick(host, v, R.id.group_city, "CityDialog", R.id.dialogList, "Cleveland")
        v.findViewById<View>(R.id.group_location).performClick(); AppRun.idle()
        // The locationButton in DistanceDialog chooses the current location, and the form then
        // shows the current_location string rather than a zip.
        dialog(host, "DistanceDialog").requireView().findViewById<View>(R.id.locationButton).performClick(); AppRun.idle()
        assertEquals(host.getString(R.string.current_location), v.findViewById<TextView>(R.id.value_location).text.toString())
        v.findViewById<View>(R.id.btn_search_go).performClick()

        val list = waitFor { top<CFContactResultsFragment>(host) }.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Row 0 carries the "1 of 1" count and row 1 the single doctor, so two adapter items mean
        // exactly one match.
        waitFor { list.adapter!!.itemCount == 2 && texts(row(list, 0)).contains("1 of 1") }
        assertTrue(texts(row(list, 1)).contains("Ana Alvarez, MD"))
        tap(list, 1)
        // The fragment may show before its contact is filled in, so the wait holds until it holds
        // id 1001, the doctor that was tapped.
        val contact = waitFor { top<CFContactFragment>(host)?.takeIf { it.cfContact?.id == 1001L } }.requireView()
        contact.findViewById<View>(R.id.btnFavorite).performClick()
        // A new FavoritesStore sees the favourite straight after the click, so the click itself
        // wrote it to storage.
        assertTrue(FavoritesStore(host).isFavorite(1001))
        val offices = contact.findViewById<RecyclerView>(R.id.listLocations)
        assertTrue(texts(row(offices, 0)).contains("University Circle Pediatrics"))
        tap(offices, 0)

        // The wait holds until the facility text includes the office name, because the fragment
        // can be on top before its data is bound.
        val fac = waitFor { top<CFFacilityFragment>(host)?.requireView()?.takeIf {
            texts(it).contains("University Circle Pediatrics") } }
        // Each call clicks, runs queued work and takes the next started intent from the shadow.
        // The calls must therefore go in order, one intent per click.
        fun started(id: Int): Intent { fac.findViewById<View>(id).performClick(); AppRun.idle(); return shadowOf(host).nextStartedActivity }
        assertEquals("tel:216-555-0110", started(R.id.infoPhoneContainer).data.toString())
        assertEquals("com.google.android.apps.maps", started(R.id.infoAddressContainer).component!!.packageName)
        assertEquals("https://peds.example/uc", started(R.id.infoWebsiteContainer).data.toString())
        // The mail intent is read from EXTRA_INTENT, which is where Intent.createChooser puts its
        // target. The started intent therefore wraps the mailto intent rather than being it.
        val mail = started(R.id.infoEmailContainer).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(mail.data.toString().startsWith("mailto:uc@peds.example"))
        fac.findViewById<View>(R.id.btnAdd).performClick(); AppRun.idle()
        // Adding the facility sends operations to the contacts provider; this works only because
        // WRITE_CONTACTS was granted at the start.
        assertTrue(shadowOf(host.contentResolver).getContentProviderOperations(ContactsContract.AUTHORITY).isNotEmpty())
        assertEquals("Contact added: University Circle Pediatrics", ShadowToast.getTextOfLatestToast())
        fac.findViewById<View>(R.id.infoParkingContainer).performClick(); AppRun.idle()
        val page = top<CFMustacheFragment>(host)!!.requireView().findViewById<WebView>(R.id.webView)
        // The parking page is rendered into the WebView through loadDataWithBaseURL, so the test
        // checks the HTML it was given.
        assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("Visitor parking, levels 1-3"))
    }

    @Test
    fun favoriteKeptAfterRestartThenRemoved() {
        val first = AppRun.startHost()
        // The contact is loaded into the activity-scoped ContactViewModel before CFContact is
        // pushed, so the pushed screen can find individual 1003 without a search.
        ViewModelProvider(first)[ContactViewModel::class.java].getIndividual(1003)
        ACShowViewAction(first).apply { view = "CFContact"; mode = "push" }.execute()
        val c1 = waitFor { top<CFContactFragment>(first)?.takeIf { it.cfContact?.id == 1003L } }
        c1.requireView().findViewById<View>(R.id.btnFavorite).performClick()
        // The first host is finished, so anything the second host shows must come from storage
        // rather than from this activity's state.
        first.finish()

        val host = AppRun.startHost()
        // Favorites is found in the small tile list, which tile matches by menu element title.
        tile(host, R.id.fragMenuMainSmallRecyclerviewId, "Favorites")
        val favs = top<CFFavoritesFragment>(host)!!.requireView().findViewById<RecyclerView>(R.id.favoritesList)
        assertTrue(texts(row(favs, 0)).contains("Chloe Chen, MD"))
        tap(favs, 0)
        val c2 = waitFor { top<CFContactFragment>(host)?.takeIf { it.cfContact?.id == 1003L } }.requireView()
        // The button label reflects the stored favourite as soon as the contact opens.
        assertEquals(host.getString(R.string.favoriteOnLabel), c2.findViewById<TextView>(R.id.txtBtnFavorite).text.toString())
        c2.findViewById<View>(R.id.btnFavorite).performClick()
        assertFalse(FavoritesStore(host).isFavorite(1003))
    }

    @Test
    fun searchWithinAZipThatFindsNothingSaysSo() {
        val host = AppRun.startHost()
        // With no location permission granted, this search uses a typed zip instead of a fix.
        val v = openSearch(host).requireView()
        // Dr Alvarez practises in Cleveland, not within reach of a Columbus zip.
        v.findViewById<EditText>(R.id.form_name_edit).setText("Alvarez")
        v.findViewById<View>(R.id.group_location).performClick(); AppRun.idle()
        // The zipButton in DistanceDialog opens ZipDialog, which is looked up by its own tag.
        dialog(host, "DistanceDialog").requireView().findViewById<View>(R.id.zipButton).performClick(); AppRun.idle()
        val zip = dialog(host, "ZipDialog").requireView()
        zip.findViewById<EditText>(R.id.zipEdit).setText("43215")
        zip.findViewById<View>(R.id.okButton).performClick(); AppRun.idle()
        assertEquals("43215", v.findViewById<TextView>(R.id.value_location).text.toString())
        v.findViewById<View>(R.id.btn_search_go).performClick()
        val list = waitFor { top<CFContactResultsFragment>(host) }.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { texts(row(list, 0)).contains(host.getString(R.string.noResults)) }
        // With no matches, the list holds only the noResults row and no count row.
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun zipDialogRefusesAZipNotFiveLong() {
        val host = AppRun.startHost()
        val v = openSearch(host).requireView()
        v.findViewById<View>(R.id.group_location).performClick(); AppRun.idle()
        dialog(host, "DistanceDialog").requireView().findViewById<View>(R.id.zipButton).performClick(); AppRun.idle()
        val zip = dialog(host, "ZipDialog").requireView()
        zip.findViewById<EditText>(R.id.zipEdit).setText("4410")
        zip.findViewById<View>(R.id.okButton).performClick(); AppRun.idle()
        assertEquals(host.getString(R.string.invalidZipTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        assertTrue(dialog(host, "ZipDialog").isAdded)
        assertEquals("", ViewModelProvider(host)[ContactViewModel::class.java].zip.value)
        assertEquals("", v.findViewById<TextView>(R.id.value_location).text.toString())
    }

    @Test
    fun facilityResultsListTheGroupsFacilitiesAndOpenOne() {
        val host = AppRun.startHost()
        // CFFacilityResults is pushed directly, without a search form.
        ACShowViewAction(host).apply { view = "CFFacilityResults"; mode = "push" }.execute(); AppRun.idle()
        val list = top<CFFacilityResultsFragment>(host)!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Rows 1 to 4 are read and joined with ", "; row 0 is skipped, which leaves four facility
        // rows out of the five items.
        waitFor { list.adapter!!.itemCount == 5 }
        val rows = (1..4).joinToString { texts(row(list, it)) }
        assertTrue(rows.contains("Columbus Heart Center") && !rows.contains("Northside"))
        tap(list, 1)
        // Opening row 1 is confirmed by a phone number appearing in the facility view, not by the
        // fragment alone.
        waitFor { top<CFFacilityFragment>(host)?.requireView()?.takeIf { texts(it).contains("614-555-0140") } }
    }

    @Test
    fun locationIsAskedForAndUsedOnceGranted() {
        // A network-provider fix is set but no permission is granted, so the button has to ask
        // first.
        val fix = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 41.5; longitude = -81.6; time = 1 }
        shadowOf(AppRun.app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix)
        val host = AppRun.startHost()
        val v = openSearch(host).requireView()
        v.findViewById<View>(R.id.group_location).performClick(); AppRun.idle()
        dialog(host, "DistanceDialog").requireView().findViewById<View>(R.id.locationButton).performClick(); AppRun.idle()
        val asked = shadowOf(host).lastRequestedPermission
        // The host asks with request code 3, and the same code is passed back in the result call
        // below.
        assertEquals(3, asked.requestCode)
        shadowOf(AppRun.app).grantPermissions(*asked.requestedPermissions)
        // IntArray(2) holds two zeros, which equal PackageManager.PERMISSION_GRANTED, so both
        // requested permissions are reported as granted. The latitude of 41.5 then reaches the
        // ViewModel as the string "41.5".
        host.onRequestPermissionsResult(3, asked.requestedPermissions, IntArray(2)); AppRun.idle()
        assertEquals("41.5", ViewModelProvider(host)[ContactViewModel::class.java].latitude.value)
        assertEquals(host.getString(R.string.current_location), v.findViewById<TextView>(R.id.value_location).text.toString())
    }

    @Test
    fun cityTappedWhileItsListIsRefreshedIsIgnored() {
        val host = AppRun.startHost()
        val v = openSearch(host).requireView()
        v.findViewById<View>(R.id.group_city).performClick(); AppRun.idle()
        val list = dialog(host, "CityDialog").requireView().findViewById<RecyclerView>(R.id.dialogList)
        // The Cleveland row is captured before the refresh, so the later click goes to a holder
        // laid out for the old list.
        val r = waitFor { (0 until list.adapter!!.itemCount).firstOrNull { texts(row(list, it)).contains("Cleveland") }?.let { row(list, it) } }
        val adapter = list.adapter as CityAdapter
        // A new list arrives and the row is tapped before the next layout pass.
        adapter.setItems(adapter.getItems().toList())
        r.performClick(); AppRun.idle()
        // ZipDialog-style dialogs close on a real pick, so CityDialog still being added is taken
        // as the sign that the stale tap selected nothing.
        assertTrue(dialog(host, "CityDialog").isAdded)
    }

    private fun openSearch(host: HostActivity): CFContactSearchFragment {
        // The search form is reached only through the "Find a Doctor" tile of the main menu list.
        tile(host, R.id.fragMenuMainRecyclerviewId, "Find a Doctor")
        return top<CFContactSearchFragment>(host)!!
    }

    private fun tile(host: HostActivity, listId: Int, title: String) {
        val list = top<TileMenuFragment>(host)!!.requireView().findViewById<RecyclerView>(listId)
        // The list is laid out before it is searched, or no view holders exist to read. first
        // throws when no tile matches title.
        layout(list)
        // Small tiles show only an icon, so they are told apart by their menu element.
        val i = (0 until list.adapter!!.itemCount).first {
            (list.adapter as? CCTileMenuSmallAdapter)?.getElement(it)?.title == title || texts(row(list, it)).contains(title) }
        row(list, i).performClick()
        AppRun.idle()
    }

    /** Opens a filter's dialog and taps the row showing [label] once the list has loaded. */
    private fun pick(host: HostActivity, v: View, group: Int, tag: String, listId: Int, label: String) {
        v.findViewById<View>(group).performClick(); AppRun.idle()
        val list = dialog(host, tag).requireView().findViewById<RecyclerView>(listId)
        // While the list is still empty or not yet bound, the lookup gives null or throws, and
        // waitFor tries again.
        val i = waitFor { (0 until list.adapter!!.itemCount).firstOrNull { texts(row(list, it)).contains(label) } }
        row(list, i).performClick(); AppRun.idle()
    }

    /**
     * The cast throws when no fragment has the tag. Inside waitFor that counts as not ready yet;
     * elsewhere it fails the test.
     */
    private fun dialog(host: HostActivity, tag: String) = host.supportFragmentManager.findFragmentByTag(tag) as DialogFragment

    /**
     * The result is the last fragment of type T in AppRun.shown, or null when none is shown, so
     * callers use !! or wait on it.
     */
    private inline fun <reified T : Fragment> top(host: HostActivity): T? = AppRun.shown(host).filterIsInstance<T>().lastOrNull()

    private fun layout(list: RecyclerView) {
        // Exact specs stand in for a window, so the RecyclerView binds its holders; rows past 1920
        // pixels down stay unbound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
    }

    /**
     * The list is laid out on every call, so the holders match the adapter's current items. The !!
     * throws for a position that has no holder.
     */
    private fun row(list: RecyclerView, i: Int): View { layout(list); return list.findViewHolderForAdapterPosition(i)!!.itemView }

    /** A finger tap on row [i] (these lists listen for touches, not clicks). */
    private fun tap(list: RecyclerView, i: Int) {
        val r = row(list, i)
        // The row's edges are in the list's coordinates, so the centre, for example (0+1080)/2 =
        // 540 across, is dispatched to the list itself.
        val x = (r.left + r.right) / 2f
        val y = (r.top + r.bottom) / 2f
        val t = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // The down and the up come 50 ms apart at the same point, so the list sees a tap rather
        // than a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        AppRun.idle()
    }

    /**
     * Text is gathered depth first: a group holding TextViews "A" and "B" gives "A|B". Views that
     * are neither add an empty string between the bars.
     */
    private fun texts(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString("|") { texts(v.getChildAt(it)) }
        else -> ""
    }

    /**
     * The condition is checked up to 200 times, idling before each try and sleeping 50 ms after,
     * for about ten seconds in all. Null, false and any RuntimeException mean not yet, and any
     * other value is returned. An AssertionError inside the condition is not a RuntimeException,
     * so it fails at once.
     */
    private fun <T> waitFor(what: () -> T?): T {
        repeat(200) {
            AppRun.idle()
            try { what() } catch (e: RuntimeException) { null }?.takeIf { it != false }?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }
}
