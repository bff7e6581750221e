/*
 * Turns a generic action, identified by its type string and optional JSON payload jso, into the
 * concrete subclass that carries it out. getSubclassAction matches the type against each
 * subclass's type constant, builds a new instance on the same host, fills it from the payload
 * through fromJSON, sends an analytics event and returns it, and the caller then runs execute on
 * the result. A missing type is first rewritten to the nothing type. Types that match no branch
 * fall back to the base ACAction resolution.
 */
package com.velvetro.ccframework.action

import app.host2.CCHostActivity
import com.velvetro.acframework.data.action.ACAction
import com.velvetro.acframework.data.action.ACShareApplicationAction

open class CCAction: ACAction {

    // --------------------------------------------------------------------------------
    // the base constructor
    // --------------------------------------------------------------------------------
    constructor( host : CCHostActivity ) : super( host ) {
    }

    // --------------------------------------------------------------------------------
    // the base constructor
    // --------------------------------------------------------------------------------
    constructor(host: CCHostActivity,
                type: String) : this( host ) {
        // Subclasses pass their own type constant through this constructor, so an instance reports
        // the same type string that selects it in getSubclassAction.
        this.type = type
    }

    // --------------------------------------------------------------------------------
    // convert this generic action to actual instance
    // --------------------------------------------------------------------------------
    override fun getSubclassAction(): ACAction {
        // The default is written back into this object's type field, so after the call this action
        // itself reports the nothing type, not only the returned instance.
        if( this.type == null ) {
            type =
                CCNothingAction.ACTION_TYPE_NOTHING
        }
        // Branches compare string values: type "call911" matches
        // CCCall911Action.ACTION_TYPE_CALL_911 and yields a CCCall911Action whose execute opens
        // the dialer. A new type needs both its constant and a branch here, or it reaches the else
        // branch.
        when( type) {
            CCShowMiteRenAction.ACTION_TYPE_SHOW_CARE_ADVICE -> {
                val ccAction = CCShowMiteRenAction(host as CCHostActivity)
                // The payload is optional; without it the new instance keeps its constructor
                // defaults, for example a CCShowAlertAction with a null resource, whose execute
                // then returns false.
                if( jso != null) {
                    ccAction.fromJSON(jso!!)
                }
                // The analytics call is made in every branch, including the nothing and
                // unknown-type paths, so each resolution sends it once per call.
                sendAFirebaseAnalytics()
                return ccAction
            }
            CCShowFirstAidAction.ACTION_TYPE_SHOW_FIRST_AID -> {
                val ccAction = CCShowFirstAidAction(host as CCHostActivity)
                if( jso != null) {
                    ccAction.fromJSON(jso!!)
                }
                sendAFirebaseAnalytics()
                return ccAction
            }
            ACShareApplicationAction.ACTION_TYPE_SHARE_APPLICATION -> {
                // The share action comes from the base framework but is still resolved here, built
                // with the CC host like the others.
                val ccAction = ACShareApplicationAction(host as CCHostActivity)
                if( jso != null) {
                    ccAction.fromJSON(jso!!)
                }
                sendAFirebaseAnalytics()
                return ccAction
            }
            CCShowSelectedContactAction.ACTION_TYPE_SHOW_SELECTED_CONTACT -> {
                val ccAction = CCShowSelectedContactAction(host as CCHostActivity)
                if( jso != null) {
                    ccAction.fromJSON(jso!!)
                }
                sendAFirebaseAnalytics()
                return ccAction
            }
            CCShowAlertAction.ACTION_TYPE_SHOW_ALERT -> {
                val ccAction = CCShowAlertAction(host as CCHostActivity)
                if( jso != null) {
                    ccAction.fromJSON(jso!!)
                }
                sendAFirebaseAnalytics()
                return ccAction
            }
            CCCallPoisonControlAction.ACTION_TYPE_CALL_POISON_CONTROL -> {
                val ccAction = CCCallPoisonControlAction(host as CCHostActivity)
                if( jso != null) {
                    ccAction.fromJSON(jso!!)
                }
                sendAFirebaseAnalytics()
                return ccAction
            }
            CCCall911Action.ACTION_TYPE_CALL_911 -> {
                val ccAction = CCCall911Action(host as CCHostActivity)
                if( jso != null) {
                    ccAction.fromJSON(jso!!)
                }
                sendAFirebaseAnalytics()
                return ccAction
            }
            CCCallDentistAction.ACTION_TYPE_CALL_DENTIST -> {
                val ccAction = CCCallDentistAction(host as CCHostActivity)
                if( jso != null) {
                    ccAction.fromJSON(jso!!)
                }
                sendAFirebaseAnalytics()
                return ccAction
            }
            CCCallDoctorAction.ACTION_TYPE_CALL_DOCTOR -> {
                val ccAction = CCCallDoctorAction(host as CCHostActivity)
                if( jso != null) {
                    ccAction.fromJSON(jso!!)
                }
                sendAFirebaseAnalytics()
                return ccAction
            }
            CCSubscribetToTopic.ACTION_TYPE_SUBSCRIBE_TO_TOPIC -> {
                val ccAction = CCSubscribetToTopic(host as CCHostActivity)
                if( jso != null) {
                    ccAction.fromJSON(jso!!)
                }
                sendAFirebaseAnalytics()
                return ccAction
            }
            CCShowMapAction.ACTION_TYPE_CC_SHOW_MAP -> {
                val ccAction = CCShowMapAction(host as CCHostActivity)
                if( jso != null) {
                    ccAction.fromJSON(jso!!)
                }
                sendAFirebaseAnalytics()
                return ccAction
            }
            CCNothingAction.ACTION_TYPE_NOTHING -> {
                val ccAction = CCNothingAction(host as CCHostActivity)
                if( jso != null) {
                    ccAction.fromJSON(jso!!)
                }
                sendAFirebaseAnalytics()
                return ccAction
            }
            else ->{
                sendAFirebaseAnalytics()
                // Unrecognised types go to ACAction, with this instance's type and payload left
                // unchanged.
                return super.getSubclassAction()
            }
        }
    }

    companion object {
        private const val TAG = "CCAction"
    }
}
