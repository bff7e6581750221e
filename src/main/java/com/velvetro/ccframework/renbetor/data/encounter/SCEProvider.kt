/*
 * Stores one care provider and converts it to and from JSON. The base class's shallow methods run
 * first, and then the type enum is written and read as its label string. SCEHealthProfile uses the
 * type as a provider's identity and keeps at most one provider per type.
 */
package com.velvetro.ccframework.renbetor.data.encounter

import android.util.Log

import json.JsonableBase

import org.json.JSONObject

/**
 * Provider object for medical care
 *
 */
class SCEProvider : JsonableBase {
    companion object{
        const val TAG = "SCEProvider"
        const val PROP_TYPE = "type"
    }

    ////////////////////////////////////////////////////////////////////////////
    enum class ProviderType(private val label: String, private val code: Int) {
        PRIMARYCARE("PrimaryCare", 0),
        DENTIST("Dentist", 1);

        /**
         * The label is both the JSON value and what fromJSON compares against, so renaming it
         * makes stored types unreadable.
         */
        override fun toString(): String{
            return label
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Defs
    var name       : String? = null
    var phone      : String? = null
    var type       : ProviderType? = null

    /**
     * Construct with no fields initialized.
     */
    constructor()

    constructor(jso: JSONObject) {
        fromJSON(jso)
    }

    /**
     * Construct this object from JSON object.
     *
     * @param jso the source JSONObject
     */
    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            // A missing key leaves type as it was, which is null on a new object; an unrecognized
            // label is only logged.
            if (jso.has(PROP_TYPE)) {
                val typeStr = jso.getString(PROP_TYPE)
                if (typeStr == ProviderType.PRIMARYCARE.toString()) {
                    type = ProviderType.PRIMARYCARE
                } else if (typeStr == ProviderType.DENTIST.toString()) {
                    type = ProviderType.DENTIST
                } else {
                    Log.e(TAG, "Error setting provider fromJson(): " + jso.getString(PROP_TYPE))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Get JSON representation of this object.
     *
     * @return JSONObject that represents this object
     */
    override fun toJSON(): JSONObject {
        try {
            val jso = toJSONShallow()
            // With a null type, org.json's put removes the key, so the output has no "type" entry.
            jso.put(PROP_TYPE, type?.toString())
            return jso
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached only after an exception, and it drops every field.
        return JSONObject()
    }
}
