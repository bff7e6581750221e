/*
 * Shows a full-screen splash, then a background thread waits about 1.5 seconds, forwards any
 * launch extras to HostActivity and finishes the splash.
 */
package com.pelrolin.myach

import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.view.WindowManager

class LaunchActivity : app.host.LaunchActivity() {

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, which would otherwise reject
        // them.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.splash)
        LaunchThread(getIntent()?.getExtras()).start()
    }

    private inner class LaunchThread(private val extras: Bundle?) :
        Thread() {
        override fun run() {
            try {
                // An interrupted sleep is ignored, so the hand-off still happens, only earlier.
                sleep(1500)
            } catch (e: Exception) {
            }
            val i = Intent(
                this@LaunchActivity,
                HostActivity::class.java
            )
            // Copying the extras lets data this activity was launched with reach HostActivity.
            if (extras != null) {
                i.putExtras(extras)
            }
            startActivity(i)
            // Finishing removes the splash from the back stack so Back does not return to it.
            finish()
        }
    }

    companion object
}
