/*
 * Open AppCompat activity that holds only private label and splash-delay constants and overrides
 * nothing.
 */
package app.host

import androidx.appcompat.app.AppCompatActivity

open class LaunchActivity : AppCompatActivity() {

    companion object {
        private val LAUNCH_ACTIVITY_LABEL = "Launch Activity"
        private val SPLASH_DELAY_MS: Long = 1200
    }
}
