package app.miteren

import android.content.Intent
import android.view.View
import android.webkit.WebView
import app.menu.TileMenuFragment
import com.pelrolin.myach.AppRun
import com.pelrolin.myach.HostActivity
import com.pelrolin.myach.R
import onboarding.OnboardingGroupFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InitialDisclaimerTest {
    /**
     * These are the tile titles the shipped content shows on the landing menu.
     */
    private val shippedTiles = listOf("Symptoms", "First Aid", "Parent Advice", "Health Profiles", "Medications", "Find a Doctor")

    private fun disclaimer(host: HostActivity) = AppRun.shown(host).filterIsInstance<InitialDisclaimerFragment>().single()

    private fun html(f: InitialDisclaimerFragment) =
        shadowOf(f.requireView().findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data

    private fun click(f: InitialDisclaimerFragment, id: Int) {
        f.requireView().findViewById<View>(id).performClick()
        AppRun.idle()
    }

    @Test
    fun firstRunDisclaimerIsAcceptedAndNotShownAgain() {
        // returning = false starts as a first launch, which shows both the onboarding and the
        // initial disclaimer.
        val host = AppRun.startHost(returning = false)
        // the first-launch onboarding lies over the disclaimer; the user closes it first
        val onboard = AppRun.shown(host).filterIsInstance<OnboardingGroupFragment>().single()
        onboard.requireView().findViewById<View>(R.id.closeButton).performClick()
        AppRun.idle()
        val d = disclaimer(host)
        assertTrue(html(d).contains("It does not replace your doctor"))

        click(d, R.id.privacyButton)
        val browse = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals("https://peds.example/privacy", browse.dataString)

        click(d, R.id.moreInfoButton)
        assertTrue(AppRun.shown(host).any { it is DisclaimerFragment })
        // Coming back from the full disclaimer shows the initial one again, so it is looked up
        // afresh below instead of reusing d.
        host.onBackPressed()
        AppRun.idle()

        click(disclaimer(host), R.id.acceptButton)
        assertTrue(AppRun.prefs().getBoolean("Disclaimer", false))
        assertTrue(AppRun.shown(host).any { it is TileMenuFragment })
        assertTrue(AppRun.screenTexts(host).containsAll(shippedTiles))

        // A new host reads the stored Disclaimer flag, so the disclaimer must not show again.
        val again = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        AppRun.idle()
        assertFalse(AppRun.shown(again).any { it is InitialDisclaimerFragment })
        assertTrue(AppRun.screenTexts(again).containsAll(shippedTiles))
    }

    @Test
    fun omitInitialDisclaimerUsesFullDisclaimerWithoutMoreInfo() {
        // The flag is given as the string "True", and this config is written before the host
        // starts.
        AppRun.writeFile("cc/en-US/appConfig.json",
            """{"privacy_policy_url": "https://peds.example/privacy", "omit_initial_disclaimer": "True"}""")
        val d = disclaimer(AppRun.startHost(returning = false))
        assertEquals("disclaimer", d.showViewAction?.template)
        assertTrue(html(d).contains("The information in this app is for general education"))
        // With the full disclaimer already shown, the more-info button is hidden.
        assertEquals(View.GONE, d.requireView().findViewById<View>(R.id.moreInfoButton).visibility)
    }
}
