package com.velvetro.acframework.data.action

import android.net.Uri
import android.util.Log
import android.widget.Toast
import app.host.HostActivity
import com.velvetro.acframework.analytics.ACFirebaseEvent
import json.JsonableBase
import org.json.JSONObject
import java.net.URI

//This is the base class for all ACActions.
//type is the name of the action
open class ACAction(val host:HostActivity):JsonableBase() {
    public var type: String? = null
    var jso:JSONObject? = null
        protected set
    var firebaseEvent: ACFirebaseEvent? = null
    var firebaseScreen: String? = null

    //Type should be set on creation here
    constructor(host:HostActivity, type: String):this(host){
        this.type = type
    }

    //This method should be overridden by subclasses that want to process the action.
    //Returns success
    open fun execute():Boolean{
        Log.e(TAG, "Override execute() in the action: $type")
        return false
    }


    //Parses the JSONObject into attributes of the class
    override fun fromJSON(jso: JSONObject) {
        // The base parse runs first; the raw object is then kept so getSubclassAction can replay
        // it onto the concrete subclass.
        super.fromJSON(jso)
        try {
            this.jso = jso
            if (jso.has("firebaseEvent")) {
                val firebaseJson = jso.getJSONObject("firebaseEvent")
                firebaseEvent = ACFirebaseEvent(firebaseJson)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //Parses an acaction:// URL: the authority becomes the type and the query pairs go into the JSONObject
    fun fromURLString(urlString: String?) {
        if (urlString == null) return
        // Throws URISyntaxException on a malformed string; this is not caught here.
        val uri = URI(urlString)
        // Non-acaction schemes are ignored and leave type and jso unchanged.
        if(uri.scheme == "acaction") {
            this.type = uri.authority
            val jso = JSONObject()
            jso.put("type", uri.authority)
            // The raw query is split before decoding, so an encoded "&" or "=" stays in its value; a
            // URL without "?" has no params.
            val query = uri.rawQuery
            val paramsList = query?.split("&").orEmpty()
            var pair: List<String>
            for (param in paramsList) {
                Log.d(TAG, "Query Split $param")
                // A param without "=" gives a one-element list, so pair[1] throws and the param is
                // skipped with a warning; a value keeps any further "=" and is kept as a string.
                pair = param.split("=", limit = 2)
                try {
                    Log.d(TAG, "setting " + pair[0] + " to " + pair[1])
                    jso.put(Uri.decode(pair[0]), Uri.decode(pair[1]))
                } catch (e: Exception) {
                    Log.w(TAG, "could not parse $param as a pair")
                }
            }
            // Replaces any earlier jso, so fields from a prior fromJSON are not carried into
            // getSubclassAction.
            this.jso = jso
        }
    }

    //Gets the subclassed ACAction object from the type attribute.
    open fun getSubclassAction():ACAction{
        // Unknown or null types fall through and return this action itself, whose execute() only
        // logs and returns false.
        var action:ACAction = this
        when {
            type == ACShowViewAction.ACTION_TYPE_SHOW_VIEW -> action = ACShowViewAction(host)
            type == ACSendEmailAction.ACTION_TYPE_SEND_EMAIL -> action = ACSendEmailAction(host)
            type == ACShareApplicationAction.ACTION_TYPE_SHARE_APPLICATION -> action = ACShareApplicationAction(host)
            type == ACDialAction.ACTION_TYPE_DIAL -> action = ACDialAction(host)
            type == ACShowMapAction.ACTION_TYPE_SHOW_MAP -> action = ACShowMapAction(host)
            type == ACAppLinkAction.ACTION_TYPE_APP_LINK -> action = ACAppLinkAction(host)
            type == ACOpenURLAction.ACTION_TYPE_OPEN_URL -> action = ACOpenURLAction(host)
            type == ACSendSMSAction.ACTION_TYPE_SEND_SMS -> action = ACSendSMSAction(host)
            type == ACShowAlertAction.ACTION_TYPE_SHOW_ALERT -> action = ACShowAlertAction(host)
        }

        // The subclass is filled from the same JSON this action parsed; without jso it keeps
        // default fields.
        jso?.let {
            action.fromJSON(it)
        }
        // Analytics are sent from this instance's firebaseEvent, not the subclass's, each time
        // this is called.
        sendAFirebaseAnalytics()
        return action
    }

    //Logs an event based on the firebaseEvent JSONObject attribute from fromJSON()
    //Also reports the firebaseScreen as the current screen
    protected fun sendAFirebaseAnalytics() {
       firebaseEvent?.let {
           host.logAnalyticsEvent(it.name, it.bundle)
       }
        firebaseScreen?.let {
            host.setCurrentScreen(it)
        }
    }

    //Reverse of the fromJSON method
    override fun toJSON(): JSONObject {
        // Serialisation errors yield an empty object instead of propagating.
        val obj = try {
            toJSONShallow()
        } catch (e: Exception) {
            e.printStackTrace()
            JSONObject()
        }
        return obj
    }

    //Shows a toast with the given text
    fun toast(text: String) {
        Toast.makeText(host, text, Toast.LENGTH_LONG).show()
    }

    companion object {
        private const val TAG = "ACAction"
        const val PROP_FIREBASE_EVENT = "firebaseEvent"
    }
}
