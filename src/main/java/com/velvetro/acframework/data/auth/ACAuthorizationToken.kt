/*
 * Turns an authorization reply into a token object: the constructor pulls the "authorization"
 * object from a JSON string and passes it to fromJSON. fromJSON fills the plain fields through the
 * base class's shallow pass, then reads role_list and org_privileges as string lists. toJSON
 * writes them back only when set. Setting expires_in derives expires_at, which shouldntHaveExpired
 * compares with the clock.
 */
package com.velvetro.acframework.data.auth

import android.util.Log
import json.JsonableBase
import json.jsonToStringList
import json.parseJsonObject
import json.toJsonArray
import org.json.JSONObject
import java.util.Date

/**
 * Authorization Token
 */
class ACAuthorizationToken(jsonStr:String) : JsonableBase() {
    var access_token:String?     = null // access token
    var expires_in  = 0
        // seconds since epoch, java uses milliseconds
        set(value) {
            field = value
            // For example, a value of 600 at T seconds gives expires_at = T + 600, so the token
            // counts as live for the next ten minutes.
            expires_at = Date().time / 1000 + value
        }
    private var expires_at: Long = 0  // time token expires, used to see if cached access_token is valid

    var user_id: String? = null
    private var username: String? = null
    var org_code: String? = null

    /**
     * Only fromJSON assigns these lists, and it does so only when their keys are present;
     * otherwise they stay null.
     */
    var role_list: List<String>? = null
        private set
    var org_privileges: List<String>? = null
        private set
    init {
        try {
            fromJSON(parseJsonObject(jsonStr).getJSONObject(PROP_AUTHORIZATION))
        } catch (ex:Exception) {
            // A failed parse is logged and leaves every field at its default.
            Log.e(TAG, "${ex.message}")
        }
    }

    override fun fromJSON(jso:JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_ROLE_LIST)) {
                role_list = jsonToStringList(jso, PROP_ROLE_LIST)
            }
            if (jso.has(PROP_ORG_PRIVILEGES)) {
                org_privileges = jsonToStringList(jso, PROP_ORG_PRIVILEGES)
            }
        }
        catch (ex:Exception) {
            Log.e(TAG, ex.message as String)
        }
    }

    fun getExpires_at():Long {
        return expires_at
    }

    fun setExpires_at(i:Int) {
        // Overrides the expiry directly, bypassing the expires_in setter's now-plus-seconds
        // arithmetic.
        expires_at = i.toLong()
    }

    /**
     * Should be active?
     * @return true if access_token has not expired and should be valid
     */
    fun shouldntHaveExpired(): Boolean {
        val ms = Date().time
        Log.i(TAG, "shouldntHaveExpired():: expires_at=$expires_at, current=${(ms / 1000).toInt()}")
        // A missing or empty access_token counts as expired regardless of expires_at.
        if(access_token == null || access_token!!.isEmpty()) {
            Log.e(TAG, "shouldntHaveExpired():: returning false")
            return false
        }
        Log.i(TAG, "shouldntHaveExpired():: returning ${expires_at > (ms / 1000).toInt()}")
        // True only while expires_at is strictly after the current second; an equal second counts
        // as expired.
        return !(expires_at <= (ms / 1000).toInt()) // should still be active if token time is after current time
    }

    override fun toJSON():JSONObject {
        return try {
            val json = toJSONShallow()
            if (role_list != null) {
                json.put(PROP_ROLE_LIST, toJsonArray(role_list!!))
            }
            if (org_privileges != null) {
                json.put(PROP_ORG_PRIVILEGES, toJsonArray(org_privileges!!))
            }
            json
        }
        catch (ex:Exception) {
            Log.e(TAG, "${ex.message}")
            // On failure an empty object is returned instead of throwing.
            JSONObject()
        }
    }

    override fun toString():String {
        // This calls shouldntHaveExpired, so every toString also writes its log lines.
        return "token=$access_token expiresAt=$expires_at userId=$user_id shouldntHaveExpired=${shouldntHaveExpired()}"
    }
    companion object {
        private val TAG = "ACAuthorizationToken"
        private val PROP_AUTHORIZATION = "authorization"
        private val PROP_ROLE_LIST = "role_list"

        private val PROP_ORG_PRIVILEGES = "org_privileges"
    }
}
