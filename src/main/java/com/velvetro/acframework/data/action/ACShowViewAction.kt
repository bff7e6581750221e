/*
 * Navigates the host activity to a fragment described by this action, in push, present or root
 * mode. fromJSON fills the fields, and execute either reuses a fragment already set or asks the
 * host's content fragment to create one from this action. A null mode falls back to push. The
 * method returns false only when no fragment can be obtained.
 */
package com.velvetro.acframework.data.action

import android.util.Log
import app.host.HostActivity
import app.nav.NavAnimations
import com.velvetro.acframework.fragment.BaseFragment
import org.json.JSONObject

class ACShowViewAction(host:HostActivity) : ACAction(host, ACTION_TYPE_SHOW_VIEW){
    var template:String? = null
    var resource:String? = null
    var view:String? = null
    var mode:String? = null
    var title:String? = null
    /**
     * Once created, the fragment is kept on the action, so a repeated execute navigates to the
     * same fragment instance.
     */
    var fragment:BaseFragment? = null

    companion object {
        const val MODE_PUSH = "push"
        const val MODE_PRESENT = "present"
        const val MODE_ROOT = "root"
        const val MODE_OVERLAY = "overlay"

        private const val TAG = "ACShowViewAction"
        val ACTION_TYPE_SHOW_VIEW: String = "showView"


        fun getActionType():String {
            return ACTION_TYPE_SHOW_VIEW
        }
    }

    override fun toJSON(): JSONObject {
        try {
            // Serialization failures are logged and yield an empty object, so callers never see an
            // exception.
            return toJSONShallow()
        }
        catch (e:Exception){
            Log.e(TAG, ""+e.message)
            return JSONObject()
        }

    }

    override fun fromJSON(jso: JSONObject) {
        try {
            // The raw JSON is stored before the shallow parse, so it is kept even if parsing
            // throws partway and leaves some fields unset.
            this.jso = jso
            fromJSONShallow(jso)
        } catch (e:Exception) {
            Log.e(TAG, ""+e.message)
        }
    }

    override fun execute():Boolean{
        // if no fragment was set, let the host's content fragment create one
        if (fragment == null){
            fragment = (host.contentFragment)?.createView(this)
            if (fragment == null){
                Log.e(TAG,"could not get fragment for ${view}")
                return false
            }

            // The fragment gets a back-reference to this action, so it can read the action's
            // fields.
            fragment?.showViewAction = this
        }

        if (mode == null){
            Log.e(TAG,"mode was null, changing to push! ${view} : ${fragment?.tag?:null}")
            mode = MODE_PUSH
        }

        // MODE_OVERLAY has no branch here, so it falls through to the log below like any
        // unrecognised mode.
        when(mode){
            MODE_PUSH -> {
                host.navigateTo(fragment, NavAnimations(BaseFragment.NavMode.PUSH))

                return true
            }
            MODE_PRESENT ->{
                host.navigateTo(fragment, NavAnimations(BaseFragment.NavMode.PRESENT))

                return true
            }
            MODE_ROOT ->{
                host.navigateTo(fragment, NavAnimations(BaseFragment.NavMode.ROOT))

                return true
            }
        }

        // An unhandled mode performs no navigation but still reports success.
        Log.e(TAG,"Unimplemented view mode: ${mode}")
        return true
    }
}
