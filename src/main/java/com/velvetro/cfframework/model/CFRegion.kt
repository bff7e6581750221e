/*
 * Region record with a nullable name and an ordinal defaulting to 0, filled by the inherited
 * fromJSON.
 */
package com.velvetro.cfframework.model

import org.json.JSONObject

class CFRegion()
    : json.JsonableBase()
{
    var name : String? = null
    var ordinal : Int = 0

    /*************************************************************************************************
     * Constructors
     */
    constructor(jso : JSONObject) : this() {
        fromJSON(jso)
    }
}
