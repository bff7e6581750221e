/*
 * Opens url in whichever app handles it, through an ACTION_VIEW intent.
 */
package com.velvetro.acframework.data.action

import android.content.Intent
import android.net.Uri
import android.util.Log
import app.host.HostActivity

class ACOpenURLAction(host: HostActivity):ACAction(host, ACTION_TYPE_OPEN_URL) {
    var url: String? = null

    private fun loadInBrowser(url: String?) {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        host.startActivity(i)
    }

    override fun execute(): Boolean {
        // Any exception from parsing or from startActivity, such as ActivityNotFoundException, is
        // logged and returned as false. ACAppLinkAction relies on this false to move on to its
        // market fallback.
        return try {
            loadInBrowser(url)
            true
        } catch (e: Exception) {
            Log.e(TAG, "" + e.message)
            false
        }
    }

    companion object {
        private const val TAG = "ACOpenURLAction"
        val ACTION_TYPE_OPEN_URL = "openURL"
    }
}
