/*
 * Opens a map for a location by building a geo URI from either a free-form address or coordinates
 * plus address parts, and launching it as a view intent.
 */
package com.velvetro.acframework.data.action

import android.content.Intent
import android.net.Uri
import app.host.HostActivity

class ACShowMapAction(host: HostActivity) : ACAction(host,ACTION_TYPE_SHOW_MAP) {
    var lat: String = "0"
    var lon: String = "0"
    var title: String = ""
    var streetAddress: String = ""
    var city: String= ""
    var state: String = ""
    var zip: String = ""
    var address: String? = null

    companion object {
        fun getActionType(): String{
            return ACTION_TYPE_SHOW_MAP
        }

        private const val TAG = "ACShowMapAction"
        val ACTION_TYPE_SHOW_MAP: String = "showMap"
    }

    override fun execute():Boolean{
        var uriString: String? = null
        // A non-null address takes precedence and uses 0,0 as coordinates, so the query alone
        // locates the place.
        if (address != null) {
            uriString = "geo:0,0?q=" + address
        } else {
            // For example, lat "1" and lon "2" give "geo:1,2?q=" followed by the title, street,
            // city, state and zip joined with spaces and commas.
            uriString = "geo:"+lat+","+lon+"?q="+title+" "+streetAddress+", "+city+", "+state+" "+zip
        }

        val gmmIntentUri = Uri.parse(uriString)

            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            // The intent is pinned to the Google Maps activity instead of letting the system pick
            // a handler.
            mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
            host.startActivity(mapIntent)
        return true
    }
}
