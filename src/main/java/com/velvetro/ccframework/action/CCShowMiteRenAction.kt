/*
 * Declares the showMiteRen action type that CCAction resolves to this class; it adds no behaviour,
 * so execute is inherited from CCAction's parents.
 */
package com.velvetro.ccframework.action

import app.host2.CCHostActivity

// -----------------------------------------------------------
// CCShowMiteRenAction class
// -----------------------------------------------------------
class CCShowMiteRenAction : CCAction {
    constructor( host : CCHostActivity ) : super( host, ACTION_TYPE_SHOW_CARE_ADVICE ) {
    }

    companion object {
        const val ACTION_TYPE_SHOW_CARE_ADVICE = "showMiteRen"
    }
}
