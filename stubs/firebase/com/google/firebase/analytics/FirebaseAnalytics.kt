// Stand-in for Firebase Analytics that runs on this machine only (events are kept in memory, nothing is sent).
package com.google.firebase.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import java.util.Collections

class FirebaseAnalytics private constructor() {

    /** Every logged event, in order, as (name, params). */
    val loggedEvents: MutableList<Pair<String, Bundle?>> = Collections.synchronizedList(ArrayList())

    /** The last screen name set. */
    @Volatile
    var currentScreen: String? = null
        private set

    fun logEvent(name: String, params: Bundle?) {
        loggedEvents.add(name to params)
    }

    /**
     * Activity and class override are ignored here, unlike in Firebase.
     */
    fun setCurrentScreen(activity: Activity, screenName: String?, screenClassOverride: String?) {
        currentScreen = screenName
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
