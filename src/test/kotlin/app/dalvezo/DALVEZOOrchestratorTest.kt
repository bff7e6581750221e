package app.dalvezo

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.pelrolin.myach.AppRun
import com.pelrolin.myach.HostActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.StandInServers
import java.io.File
import java.nio.file.Files

/** Retrofit gets a sandbox of its own here, so its callback thread is chosen as on a phone (below). */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["retrofit2"])
class DALVEZOOrchestratorTest {
    private var servers: StandInServers? = null
    private val files get() = AppRun.app.filesDir

    /** On a phone ("Dalvik" VM) Retrofit hands its callbacks to the main thread; the JVM would run them on OkHttp's. */
    @Before
    fun retrofitAsOnPhone() {
        // The real VM name is restored in finally, so only Retrofit's Platform sees "Dalvik".
        // Loading with initialize=true makes its static setup run now, while the property is set.
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try { Class.forName("retrofit2.Platform", true, javaClass.classLoader) } finally { System.setProperty("java.vm.name", vm) }
    }

    /**
     * servers is null if a test failed before startOn, so nothing is stopped then.
     */
    @After
    fun stop() { servers?.stop() }

    /** Starts the stand-in on a copy of its data, changed by [edit] (given the sync folder), then the app on it. */
    private fun startOn(edit: (File) -> Unit = {}): HostActivity {
        val data = Files.createTempDirectory("standin").toFile()
        // Edits go to a temporary copy, so the shared stub data stays the same for the next test.
        File("stubs/server/data").copyRecursively(data)
        edit(File(data, "sync"))
        val s = StandInServers.start(data, https = false).also { servers = it }
        AppRun.writeFile("config/ac_env.json", s.acEnvJson())
        return AppRun.startHost()
    }

    /** The shown dialog that has a text [text] (title or button). */
    private fun dialogWith(text: String): MaterialDialog? =
        ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>().firstOrNull { it.isShowing && text in texts(it.view) }

    /**
     * Walks the views depth first and collects the text of every TextView leaf. Groups count only
     * through their children.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    /**
     * Null when no app.json has been saved, so pubVer then gives null too.
     */
    private fun savedApp() = File(files, "cc/app.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) }

    /**
     * Reads pub_ver of the first language entry. Any missing step gives null.
     */
    private fun pubVer(app: JSONObject?) = app?.getJSONArray("languages")?.getJSONObject(0)?.getInt("pub_ver")

    @Test
    fun newerContentIsFetchedUnpackedAndRestartedOn() {
        val host = startOn()
        AppRun.waitFor("retry dialog") { dialogWith("Content updated") != null }
        // The saved listing and the unpacked ver.json must both carry 7, against the 6 the failure
        // test expects to see restored.
        assertEquals(7, pubVer(savedApp()))
        assertEquals(7, JSONObject(File(files, "cc/en-US/ver.json").readText()).getInt("id"))
        dialogWith("Content updated")!!.getActionButton(WhichButton.POSITIVE).performClick()
        AppRun.idle()
        // single() fails unless exactly one activity is resumed. assertNotSame proves it is a new
        // host.
        val restarted = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single() as HostActivity
        assertNotSame(host, restarted)
        assertEquals(7, restarted.getDalveZo()!!.ver.id)
        val dz = restarted.getDalveZo()!!
        // The menus and the onboard group must be found by the ids of the newly loaded version.
        assertEquals("Home", dz.getMenu(dz.ver.nav_menu)!!.title)
        assertEquals("Welcome" to "Notifications", dz.getOnboardGroup(dz.ver.onboard_group)!!.name to dz.getMenu(dz.ver.notifications_menu)!!.title)
    }

    @Test
    fun appTooOldForNewContentShowsUpdateDialogInsteadOfFetching() {
        startOn { sync ->
            val app = JSONObject(File(sync, "app.json").readText())
            // Requires app version 9.0.0, set in the language's definition and as the live
            // requirement.
            val needed = JSONObject("""{"major": 9, "minor": 0, "build": 0}""")
            app.getJSONArray("languages").getJSONObject(0).getJSONObject("pub_ver_def").put("app_ver_and_def", needed)
            File(sync, "app.json").writeText(app.put("live_app_ver_and_def", needed).toString())
        }
        AppRun.waitFor("update dialog") { dialogWith("Update available") != null }
        // No ver.json under cc/en-US shows that nothing was unpacked.
        assertFalse(File(files, "cc/en-US/ver.json").exists())
    }

    @Test
    fun failedZipDownloadRestoresStartingAppJson() {
        // Removing the language's ver.json from the server data is what makes the zip download
        // fail.
        startOn { sync -> File(sync, "en-US/ver.json").delete() }
        // Waits until pub_ver is back to 6, the starting value.
        AppRun.waitFor("app.json restored") { pubVer(savedApp()) == 6 }
        assertFalse(File(files, "cc/en-US/ver.json").exists())
        assertNull(dialogWith("Content updated"))
    }
}
