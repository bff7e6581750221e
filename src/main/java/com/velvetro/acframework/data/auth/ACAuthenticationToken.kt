/*
 * Turns an authentication reply into a token object: the constructor pulls the "authentication"
 * object out of a JSON string and passes it to fromJSON. fromJSON fills the plain fields through
 * the base class's shallow pass, then builds one ACOrg for each entry of "orgs". toJSON writes the
 * same shape back. Setting expires_in also sets expires_at, which shouldntHaveExpired compares
 * with the clock. The first org supplies orgCode and orgName.
 */
package com.velvetro.acframework.data.auth

import android.util.Log
import json.Derived
import json.JsonableBase
import json.parseJsonObject
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.Date

class ACAuthenticationToken(jsonStr: String) : JsonableBase() {
    var access_token:String? = null // access token
    var expires_at: Long = 0 // time token expires, used to see if cached access_token is valid
    var expires_in = 0
        set(value) {
            field = value
            // seconds since epoch, java uses milliseconds
            expires_at = Date().time / 1000 + value
        }
    var orgs: MutableList<ACOrg>? = null

    init {
        // Any parse failure is only logged, so the fields keep their defaults and
        // shouldntHaveExpired then returns false because access_token stays null.
        try {
            fromJSON(parseJsonObject(jsonStr).getJSONObject(PROP_AUTHENTICATION))
        } catch (e: Exception) {
            Log.e(TAG, e.message as String)
        }
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_ORGS)) {
                val arr = jso.getJSONArray(PROP_ORGS)
                // A present "orgs" key replaces any earlier list, and an empty array leaves an
                // empty list rather than null.
                orgs = ArrayList(arr.length())
                var i = 0
                val j = arr.length()
                while (i < j) {
                    val orgObj = ACOrg()
                    val mnu = arr.getJSONObject(i)
                    orgObj.fromJSON(mnu)
                    orgs?.add(orgObj)
                    i++
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun getOrg(position: Int): ACOrg? {
        // Returns null for a null or empty list, a negative position or one past the end; with two
        // orgs, position 2 gives null.
        return if (orgs != null && !orgs!!.isEmpty() && position >= 0 && position < (orgs?.size ?: 0)) orgs?.get(position) else null
    }

    @get:Derived
    val orgCode: String?
        get() = if (orgs != null && !orgs!!.isEmpty()) orgs!![0].org_code else null

    @get:Derived
    val orgName: String?
        get() = if (orgs != null && !orgs!!.isEmpty()) orgs!![0].org_name else null

    /**
     * Should be active?
     *
     * @return true if access_token has not expired and is valid
     */
    @Derived
    fun shouldntHaveExpired(): Boolean {
        val ms = Date().time
        Log.i(TAG, "shouldntHaveExpired():: expires_at=$expires_at, current=${(ms / 1000).toInt()}")
        // A null or empty access_token counts as expired whatever expires_at holds.
        if (access_token == null || access_token!!.isEmpty()) {
            Log.e(TAG, "shouldntHaveExpired():: returning false")
            return false
        }
        Log.i(TAG, "shouldntHaveExpired():: returning ${expires_at > (ms / 1000).toInt()}")
        // True only while expires_at is strictly later than the current second; equal values count
        // as expired.
        return !(expires_at <= (ms / 1000).toInt()) // should still be active if token time is after current time
    }

    override fun toJSON(): JSONObject {
        return try {
            val json = toJSONShallow()
            // The "orgs" key is written only when the list is non-null, so a token parsed without
            // orgs round-trips without that key.
            if (orgs != null) {
                val arr = JSONArray()
                orgs?.forEach {
                    arr.put(it.toJSON())
                }
                json.put(PROP_ORGS, arr)
            }
            json
        } catch (ex: Exception) {
            ex.printStackTrace()
            // On any failure callers get an empty object rather than an exception.
            JSONObject()
        }
    }

    override fun toString(): String {
        return "token=$access_token expiresAt=$expires_at orgCode=$orgCode"
    }

    companion object {
        private val TAG = "ACAuthenticationToken"
        private val PROP_AUTHENTICATION = "authentication"
        private val PROP_ORGS = "orgs"
    }

}
