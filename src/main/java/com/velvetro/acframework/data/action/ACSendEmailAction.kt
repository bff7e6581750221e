/*
 * Builds a mailto: URI from comma-joined recipient lists, subject and body, then opens a chooser
 * for ACTION_SENDTO. The add methods append to a list, and execute reads every field. execute
 * writes defaults into a null subject and message, so those stay set after a call.
 */
package com.velvetro.acframework.data.action

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.text.HtmlCompat
import app.host.HostActivity

class ACSendEmailAction(host:HostActivity) : ACAction(host, ACTION_TYPE_SEND_EMAIL) {
    var toRecipients: String? = null
    var subject: String? = null
    var ccRecipients: String? = null
    var bccRecipients: String? = null
    var message: String? = null

    fun addToRecipient(s: String) {
        // Joins with a bare comma: adding "a" and then "b" gives "a,b".
        toRecipients = if (toRecipients != null) toRecipients + "," + s else s
    }

    fun addCcRecipient(s: String) {
        ccRecipients = if (ccRecipients != null) ccRecipients + "," + s else s
    }

    fun addBccRecipient(s: String) {
        bccRecipients = if (bccRecipients != null) bccRecipients + "," + s else s
    }

    override fun execute(): Boolean {
        try {
            if (message == null) {
                message = " "
            }
            if (subject == null) {
                subject = ""
            }
            // 255 is only the initial capacity; the builder grows as needed.
            val uriString = StringBuilder(255)
            uriString.append("mailto:")
            if (toRecipients != null) {
                uriString.append(toRecipients)
            }
            // A subject param is always written, so later params can start with "&". For example,
            // to "a,b", subject "Hi there" and cc "c" gives
            // mailto:a,b?subject=Hi%20there&cc=c&body=…; recipients are appended without encoding.
            uriString.append("?subject=")
            uriString.append(Uri.encode(subject))
            if (ccRecipients != null) {
                uriString.append("&cc=")
                uriString.append(ccRecipients)
            }
            if (bccRecipients != null) {
                uriString.append("&bcc=")
                uriString.append(bccRecipients)
            }
            if (message != null) {
                uriString.append("&body=")
                // The message is read as HTML and flattened to plain text before encoding, so tags
                // are dropped and entities become characters.
                uriString.append(Uri.encode(HtmlCompat.fromHtml(message!!, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()))
            }
            Log.i(TAG, "" + uriString)
            val uri = Uri.parse(uriString.toString())
            val intent = Intent(Intent.ACTION_SENDTO, uri)
            host.startActivity(Intent.createChooser(intent, "Send Mail..."))
        } catch (e: Exception) {
            toast("Failed to Send Email " + e.message)
            e.printStackTrace()
        }
        return true
    }

    companion object {
        private const val TAG = "ACSendEmailAction"
        const val ACTION_TYPE_SEND_EMAIL = "sendEmail"
    }
}
