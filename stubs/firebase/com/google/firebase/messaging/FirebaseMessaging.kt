// Stand-in for Firebase Cloud Messaging that runs on this machine only (no Google services, no network).
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Collections
import java.util.UUID

/**
 * Keeps the registration token and the subscribed topics in memory so tests can read them.
 */
class FirebaseMessaging private constructor() {

    /** The topics currently subscribed to. */
    val subscribedTopics: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    /** The registration token, generated on first use. */
    @Volatile
    private var currentToken: String? = null

    /** getToken(): a completed task holding the (generated) token. */
    val token: Task<String>
        get() = Tasks.forResult(currentTokenOrNew())

    /**
     * Returns an already completed task. Firebase's task completes only after the server answers.
     */
    fun subscribeToTopic(topic: String): Task<Void> {
        subscribedTopics.add(topic)
        return Tasks.forResult(null)
    }

    fun unsubscribeFromTopic(topic: String): Task<Void> {
        subscribedTopics.remove(topic)
        return Tasks.forResult(null)
    }

    /** Drops the token; the next getToken() generates a new one. */
    fun deleteToken(): Task<Void> {
        currentToken = null
        return Tasks.forResult(null)
    }

    @Synchronized
    private fun currentTokenOrNew(): String {
        val t = currentToken ?: UUID.randomUUID().toString().replace("-", "")
        currentToken = t
        return t
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
