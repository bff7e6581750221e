/*
 * Specialty record of a code and a description, both defaulting to empty and populated by the
 * inherited fromJSON.
 */
package com.velvetro.cfframework.model

import org.json.JSONObject

class CFSpecialty()
    : json.JsonableBase()
{
    companion object
    {
        const val TAG = "Specialty"
    }

    var code : String = ""
    var description : String = ""

    /*************************************************************************************************
     * Constructors
     */
    constructor(jso : JSONObject) : this() {
        fromJSON(jso)
    }

    /**
     * Falls back to code when description is blank; for example, code "CARD" with description " "
     * prints "CARD".
     */
    override fun toString(): String {
        return if (description.isBlank()) code else description
    }
}
