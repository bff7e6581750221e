package app.host

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.velvetro.acframework.data.ACActionElement
import com.velvetro.acframework.data.ACElementLayout
import com.velvetro.acframework.data.ACNotification
import com.velvetro.acframework.data.action.ACAction
import com.velvetro.acframework.data.action.ACOpenURLAction
import com.velvetro.acframework.data.action.ACShowAlertAction
import com.pelrolin.myach.R.string as StringIds

/**
 * ACBroadcastReceiver
 *
 *
 * This class is an extension of the Android BroadcastReceiver
 * class. It handles a local push event replicating a
 * Firebase push event and shows it as an alert on the host.
 *
 * @constructor passes the reference to the host activity.
 *
 * @param host A reference to the host activity
 */
class NotificationReceiver(private val host: HostActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        handleBroadcast(intent, host)
    }

    companion object {
        /**
         * A static method that takes the activity that is in the foreground
         * and the intent containing the notification info and displays an alert
         * on it.
         *
         *
         * The button titles are always the default Open and Dismiss strings.
         *
         * @param intent - holds the notification payload
         * @param host - a reference to the host Activity
         */
        fun handleBroadcast(intent: Intent?, host: HostActivity) {
            try {
                val notification = buildNotification(intent?.extras)
                // An ACNotification that reports isEmpty is only logged; no alert is built or
                // shown for it.
                if (notification.isEmpty()) {
                    Log.e("ACBroadcastReceiver", "The Note from the broadcast event was empty")
                } else {
                    // check if show
                    if (host.notificationStore.addNotification(notification)) {
                        val action = ACShowAlertAction(host)
                        val alert = action.alert
                        alert!!.title = notification.title
                        alert!!.message = notification.message
                        //If we have a data icon we use this first. if no data icon use icon if no icon use ""
                        alert.icon =
                            notification.data_icon ?: notification.icon ?: ""
                        alert.messageId = if (notification.messageId != null) notification.messageId!! else ""
                        // DETERMINE IF URL/ACTION TYPE
                        if (notification.url != null && !notification.url.isNullOrBlank()) {
                            // action type is openURL
                            val buttons = alert.buttons
                            val button = ACActionElement(host)
                            var subAction = ACOpenURLAction(host)
                            subAction.url = notification.url
                            button.action = subAction
                            val layout = ACElementLayout()
// Open Label
                            layout.title = host.getString(StringIds.OPEN)
                            button.layout = layout
                            buttons.add(button)
                        } else if (notification.action != null && !notification.action.isNullOrBlank()) {
                            // build ACAction from notification.action
                            val buttons = alert.buttons
                            val button = ACActionElement(host)
                            var subAction = ACAction(host)
                            // The action string is parsed as a URL-style string, and the concrete
                            // subclass built from it becomes the button's action.
                            subAction.fromURLString(notification.action)
                            button.action = subAction.getSubclassAction()
                            val layout = ACElementLayout()
//OPEN Label
                            layout.title = host.getString(StringIds.OPEN)
                            button.layout = layout
                            buttons.add(button)
                        }
                        // add dismiss label
                        alert!!.cancel_button_title = host.getString(StringIds.DISMISS)
                        // The alert timeout is 4000, set on every alert this method shows.
                        alert.timeout = 4000
                        action.execute()
                    }
                }
            } catch (e: Exception) {
                Log.e("ACBroadcastReceiver", e.message.toString())
            }
        }

        /**
         * This is a utility method to allow us to build the broadcast message
         * and convert it to an ACNotification
         *
         * @param ext - The extras of the broadcast intent
         *
         */
        private fun buildNotification(ext: Bundle?): ACNotification {
            val notification = ACNotification()
            if (ext != null) {
                // Missing title or message become empty strings rather than null.
                notification.title = ext.getString("title") ?: ""
                notification.message = if (ext.getString("message") != null) ext.getString("message")!! else ""
                notification.icon = ext.getString("icon")
                notification.data_icon = ext.getString("data_icon")
                notification.action = ext.getString("action_type")
                notification.content_link = ext.getString("content_link")
                // With no send_at the value is -1; a non-numeric string throws
                // NumberFormatException out of this method.
                notification.send_at =
                    if (ext.getString("send_at") != null)
                        java.lang.Long.parseLong(ext.getString("send_at"))
                    else
                        -1
                // With no sent value the receive time in milliseconds is used instead.
                notification.sent =
                    if (ext.getString("sent") != null)
                        java.lang.Long.parseLong(ext.getString("sent"))
                    else
                        System.currentTimeMillis()
                if (ext.getString("openURL") != null)
                    notification.url = ext.getString("openURL")
                else if (ext.getString("params") != null)
                    notification.url = ext.getString("params")!!.substring(ext.getString("params")!!.indexOf("=") + 1)
                // messageId is preferred whenever the key exists, even if its value is null;
                // notification_id is read only when the key is absent.
                notification.messageId = (if (ext.containsKey("messageId"))
                    ext.getString("messageId")
                else
                    ext.getString("notification_id"))
            }
            return notification
        }
    }
}
