/*
 * Declares the callDentist action type, which CCAction resolves to this class; it overrides
 * nothing, so execute is inherited.
 */
package com.velvetro.ccframework.action

import app.host2.CCHostActivity

// -----------------------------------------------------------
// CCCallDentistAction class
// -----------------------------------------------------------
class CCCallDentistAction : CCAction {
    constructor( host : CCHostActivity ) : super( host, ACTION_TYPE_CALL_DENTIST ) {
    }

    companion object {
        const val ACTION_TYPE_CALL_DENTIST = "callDentist"
    }
}
