package com.pelrolin.myach

import android.content.Intent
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
}
