/*
 * Builds and shows a MaterialDialog on the host activity from an ACAlert that fromJSON fills, so
 * fromJSON must run before execute. Each configured button runs its nested action and the cancel
 * button only dismisses, and both then send an acknowledgement for the alert's message id when it
 * has one. A positive timeout also dismisses the dialog by timer and acknowledges.
 */
package com.velvetro.acframework.data.action

import android.os.CountDownTimer
import org.json.JSONObject
import androidx.lifecycle.lifecycleScope
import app.host.HostActivity
import app.auth2.AuthClient
import app.notification.sendAckResponse
import com.velvetro.acframework.data.ACAlert
import com.velvetro.acframework.data.auth.ACAuthorizationToken
import com.afollestad.materialdialogs.MaterialDialog

class ACShowAlertAction(host: HostActivity) : ACAction(host, ACTION_TYPE_SHOW_ALERT) {
    /**
     * Holds the parsed alert content; fromJSON fills it from the same JSON object the base action
     * reads.
     */
    val alert: ACAlert = ACAlert(host)
    var atz_token: ACAuthorizationToken? = null
    var acAuthClient: AuthClient? = null

    companion object {
        const val ACTION_TYPE_SHOW_ALERT: String = "acShowAlert"
        private const val TAG = "ACSHOWALERTACTION"
    }

    override fun fromJSON(jso: JSONObject) {
        // The base class parses the shared action fields first, then the alert reads its title,
        // message, buttons, cancel title, timeout and message id.
        super.fromJSON(jso)
        alert.fromJSON(jso)
    }

    override fun execute():Boolean{

        val db = MaterialDialog(host)

        db.title(text = alert.title)
        db.message(text = alert.message)

        alert.buttons.forEachIndexed { i, it ->
            // Each button runs its own action and then acknowledges; a button without a layout
            // title gets an empty label. The first button is the positive one, the second neutral.
            val click: (MaterialDialog) -> Unit = { _ ->
                it.action?.execute()
                if (alert.messageId != ""){
                    sendAckResponse(host.lifecycleScope, host, alert.messageId)
                }
            }
            if (i == 0) db.positiveButton(text = it.layout?.title ?: "", click = click)
            else db.neutralButton(text = it.layout?.title ?: "", click = click)
        }

        // The cancel button appears only when its title is non-empty; unlike the other buttons it
        // runs no nested action.
        if(alert.cancel_button_title.isNotEmpty()){
            db.negativeButton(text = alert.cancel_button_title) { _ ->
                db.dismiss()
                if (alert.messageId != ""){
                    sendAckResponse(host.lifecycleScope, host, alert.messageId)
                }
            }
        }

        // Dismiss the alert automatically once the timeout has elapsed
        if (alert.timeout > 0) {
            // Passing the timeout as both the total time and the tick interval means the ticks do
            // nothing and onFinish fires once; a timeout of 5000 dismisses after about five
            // seconds.
            object : CountDownTimer(alert.timeout, alert.timeout) {
                override fun onTick(millisUntilFinished: Long) {
                }
                override fun onFinish() {
                    // Once the activity is destroyed the timer neither acknowledges nor dismisses.
                    if (host.isDestroyed) {
                        return
                    }
                    if (alert.messageId != ""){
                        sendAckResponse(host.lifecycleScope, host, alert.messageId)
                    }
                    db.dismiss()
                }
            }.start()
        }

        db.show()
        // Showing the dialog counts as success; the button actions run later on click.
        return true
    }
}
