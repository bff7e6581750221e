package app.startup

import app.host2.CCHostActivity

/**
 * Start-up hook run first in CCHostActivity.onCreate. Nothing in the app names any work for it
 * (the host itself loads configuration, fonts, content and notifications), so it does nothing.
 */
object AppInitializer {

    /**
     * Runs on the main thread inside onCreate, so any work placed here delays the first screen.
     */
    fun init(activity: CCHostActivity) {
    }
}
