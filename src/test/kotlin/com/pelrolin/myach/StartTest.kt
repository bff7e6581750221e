package com.pelrolin.myach

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.menu.TileMenuFragment
import app.miteren.InitialDisclaimerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun screenTexts(host: HostActivity): List<String> {
        val root = host.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        return texts(root)
    }

    @Test
    fun launcherShowsSplashThenHostWithExtras() {
        AppRun.signPackage()
        val launch = Robolectric.buildActivity(LaunchActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("k", "v")).setup().get()
        Thread.sleep(1700)
        AppRun.idle()
        val next = shadowOf(launch).nextStartedActivity
        assertEquals(HostActivity::class.java.name, next.component!!.className)
        assertEquals("v", next.getStringExtra("k"))
        assertTrue(launch.isFinishing)
    }

    @Test
    fun firstRunShowsDisclaimerThenTilesAndLaterStartsGoStraightToTiles() {
        val first = AppRun.startHost(returning = false)
        val disclaimer = AppRun.shown(first).filterIsInstance<InitialDisclaimerFragment>().single()
        disclaimer.requireView().findViewById<View>(R.id.acceptButton).performClick()
        AppRun.idle()
        assertTrue(AppRun.shown(first).any { it is TileMenuFragment })
        val tiles = listOf("Symptoms", "First Aid", "Parent Advice", "Health Profiles", "Medications", "Find a Doctor")
        assertTrue(screenTexts(first).containsAll(tiles))

        val second = AppRun.startHost(returning = false)
        assertTrue(AppRun.shown(second).none { it is InitialDisclaimerFragment })
        assertTrue(screenTexts(second).containsAll(tiles))
    }
}
