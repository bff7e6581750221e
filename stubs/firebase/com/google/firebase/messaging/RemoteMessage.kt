// Stand-in for Firebase Cloud Messaging's RemoteMessage that runs on this machine only.
package com.google.firebase.messaging

/**
 * A received message: a data map and an optional notification part.
 */
class RemoteMessage(
    private val dataMap: Map<String, String> = emptyMap(),
    private val notificationPart: Notification? = null
) {

    /** getData() */
    val data: Map<String, String>
        get() = dataMap

    /** getNotification() */
    val notification: Notification?
        get() = notificationPart

    /**
     * Built directly here. Firebase's Notification has no public constructor.
     */
    class Notification(
        val title: String? = null,
        val body: String? = null,
        val color: String? = null,
        val icon: String? = null,
        val sound: String? = null
    )
}
