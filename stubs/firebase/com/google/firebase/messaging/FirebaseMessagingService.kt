// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService that runs on this machine only.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * A plain Service; messages and tokens are delivered by calling the callbacks directly.
 */
open class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onDeletedMessages() {}

    open fun onMessageSent(msgId: String) {}

    open fun onSendError(msgId: String, exception: Exception) {}

    open fun onNewToken(token: String) {}
}
