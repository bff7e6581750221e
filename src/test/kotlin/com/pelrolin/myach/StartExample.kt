package com.pelrolin.myach

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the app as the launcher does, against the stand-in servers, and prints what the first screen shows:
 * mvn -B -q test -Dtest=StartExample [-Dfirst.run=true]   (not part of the test run; the picture goes to target/start.png)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        standin.StandInServers.start().use { servers ->
            AppRun.writeFile("config/ac_env.json", servers.acEnvJson())
            AppRun.writeFile("config/cf_env.json", servers.cfEnvJson())
            servers.installHttpsTrust()
            AppRun.signPackage()
            if (System.getProperty("first.run") != "true") {
                AppRun.prefs().edit().putBoolean("Disclaimer", true).putBoolean("FirstLaunch", false).commit()
            }
            val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val launch = Robolectric.buildActivity(LaunchActivity::class.java, main).setup().get()
            Thread.sleep(1700)
            AppRun.idle()
            val host = Robolectric.buildActivity(HostActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
            repeat(20) { AppRun.idle(); Thread.sleep(50) }
            println("Activity: " + host.javaClass.name)
            println("Fragments: " + AppRun.shown(host).map { it.javaClass.simpleName })
            val root = host.window.decorView
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 720, 1280)
            println("Texts: " + AppRun.texts(root))
            val bmp = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            File("target").mkdirs()
            FileOutputStream("target/start.png").use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture: target/start.png")
        }
    }
}
