package com.pelrolin.myach

import android.content.Intent
import app.menu.TileMenuFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsSplashThenHostWithLandingMenu() {
        AppRun.signPackage()
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, Intent().putExtra("k", "v")).setup().get()
        Thread.sleep(1700)
        AppRun.idle()
        val next = shadowOf(launch).nextStartedActivity
        assertEquals(HostActivity::class.java.name, next.component!!.className)
        assertEquals("v", next.getStringExtra("k"))
        AppRun.prefs().edit().putBoolean("Disclaimer", true).commit()
        val host = Robolectric.buildActivity(HostActivity::class.java, next).setup().get()
        AppRun.idle()
        println("FRAGMENTS " + AppRun.shown(host).map { it.javaClass.simpleName })
        assertTrue(AppRun.shown(host).any { it is TileMenuFragment })
    }
}
