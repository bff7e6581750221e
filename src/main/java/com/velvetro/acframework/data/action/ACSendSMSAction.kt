/*
 * Opens an SMS compose screen through an ACTION_VIEW intent on an sms: URI, with the message in
 * the sms_body extra. execute writes an empty string into a null recipient or message, so both
 * stay set afterwards. It returns true once startActivity returns.
 */
package com.velvetro.acframework.data.action

import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import app.host.HostActivity

class ACSendSMSAction(host:HostActivity):ACAction(host, ACTION_TYPE_SEND_SMS) {
    var recipient: String? = null
    var message: String? = null

    override fun execute(): Boolean {


        if(recipient == null){
            recipient = ""
        }
        val sendIntent = Intent(
            Intent.ACTION_VIEW, Uri.parse(
                "sms:" +
                        recipient
            )
        )
        if(message == null){
            message = ""
        }
        sendIntent.putExtra("sms_body", message)
        // Nothing is caught here, so an ActivityNotFoundException from startActivity reaches the
        // caller.
        host.startActivity(sendIntent)

        return true
    }

    //attempts to send sms with default sms app
    private fun sendWithDefaultApp(): Boolean {

        // Get default app
        val defaultApplication = Telephony.Sms.getDefaultSmsPackage(host)

        val uri: Uri = Uri.parse("smsto:" + Uri.encode("5555550123"))
        val sendIntent = Intent(Intent.ACTION_SENDTO, uri)

        sendIntent.putExtra("sms_body", message)

        if (defaultApplication != null) {
            sendIntent.setPackage(defaultApplication)
        }

        host.startActivity(sendIntent)

        return true
    }

    companion object {
        val ACTION_TYPE_SEND_SMS = "sendSMS"
    }
}
