package com.velvetro.ccframework.action

import app.host2.CCHostActivity as HostActivity

// -----------------------------------------------------------
// CCCallDoctorAction class
// -----------------------------------------------------------
class CCCallDoctorAction : CCAction {
    /**
     * This class adds no behaviour of its own; only the type key is set.
     */
    constructor( host : HostActivity ) : super( host, ACTION_TYPE_CALL_DOCTOR ) {
    }

    companion object {
        const val ACTION_TYPE_CALL_DOCTOR = "callDoctor"
    }
}
