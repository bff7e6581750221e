/*
 * Receives Firebase Cloud Messaging callbacks and turns each incoming message into a local
 * "ACNotify" broadcast whose extras copy the notification fields and selected data keys. onCreate
 * must run first because it obtains the LocalBroadcastManager that onMessageReceived depends on.
 * onNewToken saves the new token to private preferences and then logs the currently fetched token.
 * The remaining callbacks only log and delegate to the base class.
 */
package app.host

import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * ACFirebaseMessageService
 *
 *
 * This extension of FirebaseMessagingService runs in the background and handles
 * the onCreate, onMessageReceived etc... of AC Framework. It fires a LocalBroadcast Event,
 * This allows the message to be processed by the LocalBroadcast Receiver class.
 */
open class FirebaseMessageService() : FirebaseMessagingService() {

    /**
     * Stays null until onCreate runs; while it is null, incoming messages are logged and passed on
     * but never broadcast.
     */
    private var localBroadcast: LocalBroadcastManager? = null

    companion object {

        /**
         * Runs as the completion listener that onNewToken registers; on failure it logs the task's
         * exception instead of reading the result.
         */
        private fun logTokenTask(task: Task<String>) {
            if (task.isSuccessful) {
                Log.i("ACFirebaseMessageSvc", "Firebase onNewToken: " + task.result)
            } else {
                // Error getting FireBase Token
                Log.e("ACFirebaseMessageSvc", "getToken failed", task.exception)
            }
        }
    }


    /**
     * Runs at construction, before onCreate, so the broadcast manager is not available yet.
     */
    init {
        Log.i("ACFirebaseMessageSvc", "ACFirebase service init")
    }

    override fun onCreate() {
        super.onCreate()
        localBroadcast = LocalBroadcastManager.getInstance(this)
    }

    override fun onDeletedMessages() {
        Log.i("ACFirebaseMessageSvc", "onDeletedMessages")
        super.onDeletedMessages()
    }

    /**
     * Forwards the received message as a local broadcast.
     *
     * @param remoteMessage FCM message received.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The outer catch covers sendBroadcast and the super call, so any failure is logged
        // instead of propagating out of the callback.
        try {
            Log.i(
                "ACFirebaseMessageSvc",
                "onMessageRecieved " + remoteMessage.notification?.body
            )
            // A null manager here means onCreate has not run, so the whole extras block is
            // skipped.
            if (localBroadcast != null) {
                val intent = Intent("ACNotify")
                // Only the extras are filled here; the receiver handles them.
                try {
                    // Each extra sits in its own try so that one failure does not stop the rest; a
                    // missing data key or notification part stores a null extra. The data key
                    // "notification_id" travels as "messageId".
                    intent.putExtra("messageId", remoteMessage.data.get("notification_id"))
                } catch (e: Exception) {
                    Log.e("ACFirebaseMessageSvc", e.message.toString())
                }

                try {
                    intent.putExtra("title", remoteMessage.notification?.title)
                } catch (e: Exception) {
                    Log.e("ACFirebaseMessageSvc", e.message.toString())
                }

                try {
                    intent.putExtra("message", remoteMessage.notification?.body)
                } catch (e: Exception) {
                    Log.e("ACFirebaseMessageSvc", e.message.toString())
                }

                try {
                    intent.putExtra("color", remoteMessage.notification?.color)
                } catch (e: Exception) {
                    Log.e("ACFirebaseMessageSvc", e.message.toString())
                }

                try {
                    intent.putExtra("icon", remoteMessage.notification?.icon)
                } catch (e: Exception) {
                    Log.e("ACFirebaseMessageSvc", e.message.toString())
                }

                try {
                    intent.putExtra("sound", remoteMessage.notification?.sound)
                } catch (e: Exception) {
                    Log.e("ACFirebaseMessageSvc", e.message.toString())
                }

                try {
                    intent.putExtra("action_type", remoteMessage.data.get("action_type"))
                } catch (e: Exception) {
                    Log.e("ACFirebaseMessageSvc", e.message.toString())
                }

                try {
                    intent.putExtra("content_link", remoteMessage.data.get("content_link"))
                } catch (e: Exception) {
                    Log.e("ACFirebaseMessageSvc", e.message.toString())
                }

                try {
                    // Renamed to "data_icon" so it does not overwrite the notification's own
                    // "icon" extra.
                    intent.putExtra("data_icon", remoteMessage.data.get("icon"))
                } catch (e: Exception) {
                    Log.e("ACFirebaseMessageSvc", e.message.toString())
                }

                try {
                    intent.putExtra("send_at", remoteMessage.data.get("send_at"))
                } catch (e: Exception) {
                    Log.e("ACFirebaseMessageSvc", e.message.toString())
                }

                var urlTmp: String? = null
                try { //IMPORTANT THIS DATA VALUE MAY BE USED AS A URL
                    urlTmp = remoteMessage.data.get("params")
                    if (urlTmp != null) {
                        // Keeps the text after the first "="; for example "x=abc" gives "abc", and
                        // "a=b=c" gives "b=c". With no "=", indexOf returns -1, plus one gives 0,
                        // so the whole string is kept.
                        urlTmp = urlTmp.substring(urlTmp.indexOf("=") + 1)
                    }
                    intent.putExtra("openURL", urlTmp)
                } catch (e: Exception) {
                    Log.e("ACFirebaseMessageSvc", e.message.toString())
                }
                // Non-null because of the check above.
                localBroadcast!!.sendBroadcast(intent)
            }
            // The base handler runs after the broadcast has been sent.
            super.onMessageReceived(remoteMessage)
        } catch (ex: Exception) {
            Log.e(
                "ACFirebaseMessageSvc",
                ex.message + " : Error MessageSvc.onMessageReceived"
            )
        }

    }

    override fun onMessageSent(msgId: String) {
        Log.i("ACFirebaseMessageSvc", "onMessageSent " + msgId)
        super.onMessageSent(msgId)
    }

    override fun onNewToken(tok: String) {
        // Stores the new token for the push registration, then fetches the current token and logs it.
        getSharedPreferences("PushNotifications", MODE_PRIVATE).edit().putString("FirebaseToken", tok).apply()
        // The token is requested asynchronously after the save above; logTokenTask reports the
        // outcome. Exceptions thrown while requesting are logged so the super call still runs.
        try {
            val tokenTask = FirebaseMessaging.getInstance().token
            tokenTask.addOnCompleteListener { task ->
                logTokenTask(task)
            }
        } catch (ex: Exception) {
            Log.e("ACFirebaseMessageSvc", "onNewToken Exception: " + ex.message)
        }
        // The base class is notified last, after the preference write has been queued by apply.
        super.onNewToken(tok)
    }

    override fun onSendError(msgId: String, ex: Exception) {
        Log.e("ACFirebaseMessageSvc", "onSendError " + msgId + " " + ex)
        super.onSendError(msgId, ex)
    }
}
