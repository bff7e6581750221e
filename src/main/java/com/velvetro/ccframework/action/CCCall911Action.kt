/*
 * Opens the phone dialer on the emergency number held in URI_STRING. execute wraps the tel URI in
 * an ACTION_VIEW intent, starts it from the host and returns true once startActivity returns.
 */
package com.velvetro.ccframework.action

import android.content.Intent
import android.net.Uri
import app.host2.CCHostActivity

// -----------------------------------------------------------
// CCCall911Action class
// -----------------------------------------------------------
class CCCall911Action : CCAction {
    constructor( host : CCHostActivity ) : super( host, ACTION_TYPE_CALL_911 ) {
    }

    // --------------------------------------------------------------------------------
    // open the dialer with the emergency number
    // --------------------------------------------------------------------------------
    override fun execute() : Boolean {
        // ACTION_VIEW on a tel URI fills in the dialer rather than placing the call, so the user
        // still confirms it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(URI_STRING))
        host.startActivity(intent)
        return true
    }

    companion object {
        const val ACTION_TYPE_CALL_911 = "call911"
        const val URI_STRING = "tel:911"
    }
}
