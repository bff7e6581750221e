package app.analytics

import com.velvetro.acframework.analytics.ACFirebaseEvent

/**
 * Builds analytics events: the event name plus one string parameter for each pair.
 */
object FirebaseEvents {

    fun createEvent(name: String, vararg values: Pair<String, String?>): ACFirebaseEvent {
        val event = ACFirebaseEvent(name)
        for ((key, value) in values) {
            // A null value is stored as null under its key; a repeated key keeps the last value.
            event.bundle.putString(key, value)
        }
        return event
    }
}
