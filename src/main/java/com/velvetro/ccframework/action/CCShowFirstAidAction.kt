/*
 * Declares the showFirstAid action type that CCAction resolves to this class; it adds no
 * behaviour, so execute is inherited from CCAction's parents.
 */
package com.velvetro.ccframework.action

import app.host2.CCHostActivity

// -----------------------------------------------------------
// CCShowFirstAidAction class
// -----------------------------------------------------------
class CCShowFirstAidAction : CCAction {
    constructor( host : CCHostActivity ) : super( host, ACTION_TYPE_SHOW_FIRST_AID ) {
    }

    companion object {
        const val ACTION_TYPE_SHOW_FIRST_AID = "showFirstAid"
    }
}
