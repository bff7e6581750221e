/*
 * Opens the phone dialer on the poison control number held in URI_POISON_CONTROL. execute wraps
 * that tel URI in an ACTION_VIEW intent, starts it from the host activity and returns true once
 * startActivity returns.
 */
package com.velvetro.ccframework.action

import android.content.Intent
import android.net.Uri
import app.host2.CCHostActivity

// -----------------------------------------------------------
// CCCallPoisonControlAction class
// -----------------------------------------------------------
class CCCallPoisonControlAction : CCAction {
    constructor( host : CCHostActivity ) : super( host, ACTION_TYPE_CALL_POISON_CONTROL ) {
    }

    // --------------------------------------------------------------------------------
    // open the dialer with the poison control number
    // --------------------------------------------------------------------------------
    override fun execute() : Boolean {
        // ACTION_VIEW on a tel URI only fills in the number in the dialer. The user still has to
        // place the call, so no direct-call request is made here.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(URI_POISON_CONTROL))
        host.startActivity(intent)
        return true
    }

    companion object {
        const val ACTION_TYPE_CALL_POISON_CONTROL = "callPoisonControl"
        const val URI_POISON_CONTROL = "tel:18002221222"
    }
}
