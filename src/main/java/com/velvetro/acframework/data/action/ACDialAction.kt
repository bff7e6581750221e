/*
 * Opens the dialer for phone through an ACTION_VIEW intent on a tel: URI. execute returns true
 * once startActivity returns, and any exception from it reaches the caller.
 */
package com.velvetro.acframework.data.action

import android.content.Intent
import android.net.Uri
import app.host.HostActivity

class ACDialAction(host:HostActivity):ACAction(host,ACTION_TYPE_DIAL) {
    var phone: String? = null

    override fun execute(): Boolean {
        val intent = Intent(
            Intent.ACTION_VIEW, Uri.parse(
                "tel:" +
                        phone
            )
        )
        host.startActivity(intent)
        return true
    }

    companion object {
        const val ACTION_TYPE_DIAL = "dial"
    }
}
