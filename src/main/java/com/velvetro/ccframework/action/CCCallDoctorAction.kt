/*
 * Declares the callDoctor action type for CCAction's resolver; no behaviour is overridden, so
 * execution comes from the inherited classes.
 */
package com.velvetro.ccframework.action

import app.host2.CCHostActivity

// -----------------------------------------------------------
// CCCallDoctorAction class
// -----------------------------------------------------------
class CCCallDoctorAction : CCAction {
    constructor( host : CCHostActivity ) : super( host, ACTION_TYPE_CALL_DOCTOR ) {
    }

    companion object {
        const val ACTION_TYPE_CALL_DOCTOR = "callDoctor"
    }
}
