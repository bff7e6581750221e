/*
 * Fallback that CCAction.getSubclassAction selects when an action has no type: executing it shows
 * a toast and returns true, so the caller treats it as handled.
 */
package com.velvetro.ccframework.action

import app.host2.CCHostActivity

// -----------------------------------------------------------
// CCNothingAction class
// -----------------------------------------------------------
class CCNothingAction : CCAction {
    constructor( host : CCHostActivity ) : super( host, ACTION_TYPE_NOTHING ) {
    }
    // --------------------------------------------------------------------------------
    // the execute function for the NothingAction
    // --------------------------------------------------------------------------------
    override fun execute() : Boolean {
        // The toast text is fixed, so it names a null type even when "nothing" was given
        // explicitly.
        toast("CCNothingAction Reason: type=null")
        return true
    }

    companion object {
        const val ACTION_TYPE_NOTHING = "nothing"
    }
}
