/*
 * Facility contact record that adds address, coordinates and parking data to CFContactBase, and
 * turns the address parts into display text and a geo map URI. fromJSON first lets the superclass
 * populate the object, then rebuilds parking as CFParking entries from the JSON array. buildMapUri
 * joins buildUriPrefix with buildMappingAddress, while buildAddressDisplay and multilineAddress
 * format the same fields across several lines for display.
 */
package com.velvetro.cfframework.model

import json.Derived
import org.json.JSONObject

class CFFacility()
    : CFContactBase()
{
    companion object
    {
        const val TAG = "CFFacility"
        // JSON key that fromJSON reads for the array of parking objects.
        const val PROP_CONTACT_PARKING = "parking"
    }

    var address : String? = null
    var address2 : String? = null
    var appt_time : Long = 0
    var city : String? = null
    var custom_map2_url : String? = null
    var custom_map_url : String? = null
    var latitude : String? = null
    var longitude : String? = null
    var parking : List<CFParking>? = null
    var state : String? = null
    var wait_time : String? = null
    var years_in_operation : Int = 0
    var zip : String? = null
    var zip4 : String? = null

    /*************************************************************************************************
     * Constructors
     */
    constructor(jso : JSONObject) : this() {
        fromJSON(jso)
    }

    /**
     * Joins the non-blank parts with single spaces on one line. For example, "1 Main St", "Reno",
     * "NV" and "89501" give "1 Main St Reno, NV 89501". Returns null when every part is blank.
     */
    private fun buildMappingAddress() : String? {
        val sb = StringBuilder()

        if (!address.isNullOrBlank()) {
            sb.append(address).append(' ')
        }

        if (!address2.isNullOrBlank()) {
            sb.append(address2).append(' ')
        }

        //if city & state are both present we get "CITY, ST ". If not, then put out either city or state as found
        if (!city.isNullOrBlank() && !state.isNullOrBlank()) {
            sb.append(city).append(", ").append(state).append(' ')
        } else if (!city.isNullOrBlank()) {
            sb.append(city).append(' ')
        } else if (!state.isNullOrBlank()) {
            sb.append(state).append(' ')
        }
        //and finally, put the zip (or zip4 when there is no zip) at the end.
        if (!zip.isNullOrBlank()) {
            sb.append(zip)
        } else if (!zip4.isNullOrBlank()) {
            sb.append(zip4)
        }

        // Trimming drops the trailing space left behind when zip and zip4 are both blank.
        val str = sb.toString().trim { it <= ' ' }
        return if (str == "") null else str
    }

    private fun buildUriPrefix(lat : String?, lon : String?) : String {
        return "geo:$lat,$lon?q="
    }

    /**
     * Coordinates are used only when both are non-blank; otherwise the prefix is geo:0,0. For
     * example, 39.5 and -119.8 give "geo:39.5,-119.8?q=1 Main St Reno, NV 89501".
     */
    fun buildMapUri() : String {
        val sb = if ((!latitude.isNullOrBlank()) && (!longitude.isNullOrBlank())) {
            //use latitude & longitude
            buildUriPrefix(latitude, longitude)
        } else {
            //no latitude or longitude... just put, literally, 0, 0
            buildUriPrefix("0", "0")
        }
        //get the address portion, post-processed, if necessary
        val address = buildMappingAddress()

        //return the final URI
        return "${sb}${address}"
    }

    /**
     * Overridden to parse the 'parking' property
     */
    override fun fromJSON(jso: JSONObject) {
        super.fromJSON(jso)

        // Parking is replaced only when the key is present; otherwise any earlier list stays.
        // getJSONArray and getJSONObject throw JSONException if the value or an entry has the
        // wrong type.
        if (jso.has(PROP_CONTACT_PARKING)) {
            //We have 'parking' section in the JSON; instantiate a CFParking object for each entry found.
            val parkingArr = jso.getJSONArray(PROP_CONTACT_PARKING)
            val parking = arrayListOf<CFParking>()
            for (x in 0 until parkingArr.length()) {
                //All the properties of CFParking are in the child object.
                val item = parkingArr.getJSONObject(x)
                parking.add(CFParking(item))
            }
            // Assigned after super.fromJSON, so this list is what the property holds afterward; an
            // empty array gives an empty list, not null.
            this.parking = parking.toList()
        }
    }

    /**
     * Each street line ends with a line break, then city, state and zip share a final line. For
     * example, the parts above give "1 Main St" and "Reno, NV 89501" on two lines. zip4 is not
     * used here, and trimEnd removes the break left when no city, state or zip follows.
     */
    @get:Derived
    val buildAddressDisplay: String
        get() {
            val sb = StringBuilder()

            if (!address.isNullOrBlank()) {
                sb.append(address)
                sb.append('\n')
            }

            if (!address2.isNullOrBlank()) {
                sb.append(address2)
                sb.append('\n')
            }

            if (!city.isNullOrBlank()) {
                sb.append(city)
            }

            if (!state.isNullOrBlank()) {
                sb.append(", ")
                sb.append(state)
            }

            if (!zip.isNullOrBlank()) {
                sb.append(" ")
                sb.append(zip)
            }

            return sb.toString().trimEnd()
        }

    /**
     * Separators go before each part rather than after it. isAddressSet records that the city,
     * state and zip line has begun, so only the first of those three parts opens a new line.
     */
    @get:Derived
    val multilineAddress: String
        get() {
            val sb = StringBuilder()
            var isAddressSet = false

            if (!address.isNullOrBlank()) {
                sb.append(address)
            }

            if (!address2.isNullOrBlank()) {
                sb.append('\n')
                sb.append(address2)
            }

            if (!city.isNullOrBlank()) {
                sb
                    .append('\n')
                    .append(city)
                isAddressSet = true
            }

            if (!state.isNullOrBlank()) {
                if (isAddressSet) {
                    sb.append(", ")
                } else {
                    isAddressSet = true
                    sb.append('\n')
                }
                sb.append(state)
                    .append(' ')
            }

            if (!zip.isNullOrBlank()) {
                if (!isAddressSet) {
                    isAddressSet = true
                    sb.append('\n')
                }
                sb.append(zip)
            }

            // zip4 is appended directly after the zip, and only when that last line exists.
            if (!zip4.isNullOrBlank() && isAddressSet) {
                sb.append(zip4)
            }

            return sb.toString()
        }
}
