/*
 * Parking entry that CFFacility.fromJSON builds from each object in a facility's parking array.
 * Its nullable strings, facility_id and id are populated by the inherited fromJSON through the
 * JSONObject constructor.
 */
package com.velvetro.cfframework.model

import org.json.JSONObject

class CFParking()
    : json.JsonableBase()
{
    var address : String? = null
    var address2 : String? = null
    var city : String? = null
    var cust1 : String? = null
    var cust2 : String? = null
    var cust3 : String? = null
    var cust4 : String? = null
    var custom_map_url : String? = null
    var deck : String? = null
    var description : String? = null
    var ext_type : String? = null
    var facility_id : Long = 0
    var id : Long = 0
    var latitude : String? = null
    var longitude : String? = null
    var state : String? = null
    var subtitle : String? = null
    var title : String? = null
    var url : String? = null
    var zip : String? = null

    constructor(jso : JSONObject) : this() {
        fromJSON(jso)
    }
}
