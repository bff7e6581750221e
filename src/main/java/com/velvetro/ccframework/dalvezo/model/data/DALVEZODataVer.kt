/*
 * Holds one version record: an id, descriptive text, a status, major/minor/rev numbers, a modified
 * time, a language, a partial flag, and linked ids for the app, menus and onboarding groups. No
 * JSON methods are overridden here, so parsing relies on JsonableBase.
 */
package com.velvetro.ccframework.dalvezo.model.data

import json.JsonableBase
import org.json.JSONObject

class DALVEZODataVer : JsonableBase {

    var id : Int = 0
    var name : String = ""
    var description : String = ""
    var type : String = ""
    var tags : String = ""
    var org_code : String = ""
    var status : String = ""
    var major : Int = 0
    var minor : Int = 0
    var rev : Int = 0
    var modified : Long = 0
    var lang : String = ""
    var partial : Boolean = false
    var app_id : Int = 0
    var nav_menu : Int = 0
    var notifications_menu : Int = 0
    var onboard_group : Int = 0
    var update_onboard_group : Int = 0

    /**
     * Leaves every field at its default, such as id 0 and empty strings.
     */
    constructor() : super() {
    }

    /**
     * Fills the fields through the inherited fromJSON.
     */
    constructor(jso: JSONObject) : super() {
        fromJSON(jso)
    }

    companion object {
        private const val TAG = "DALVEZODataVer"
    }
}
