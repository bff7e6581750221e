/*
 * Turns a query or a contact into a geo URI and opens a map activity with it. execute checks query
 * first, then resource, which it looks up as a contact through the host's dalveZo. For a contact,
 * a custom URL that starts with "geo:" wins, with custom_map_url checked before custom_map_url2.
 * Otherwise the URI is built from the contact's coordinates and map address. execute returns true
 * once the activity is started and false when there is nothing to show.
 */
package com.velvetro.ccframework.action

import android.content.Intent
import android.net.Uri
import android.util.Log
import app.host2.CCHostActivity
import com.velvetro.ccframework.dalvezo.model.view.DALVEZOContact

class CCShowMapAction(private val ccHost: CCHostActivity):CCAction(ccHost, ACTION_TYPE_CC_SHOW_MAP) {

  companion object {
    const val TAG = "CCShowMapAction"
    const val ACTION_TYPE_CC_SHOW_MAP = "ccShowMap"
  }

  var resource: String? = null
  var query: String? = null

  /**
   * The result ends in "?q=" so callers can append the search text; for example, lat "1.5" and lon
   * "2" give "geo:1.5,2?q=".
   */
  private fun buildUriPrefix(lat: String, lon: String): String {
    return "geo:$lat,$lon?q="
  }

  private fun buildUri(contact: DALVEZOContact): String {

    // Coordinates are used only as a pair, so a contact with a latitude but no longitude still
    // gets "geo:0,0?q=" followed by its address.
    val uriPrefix =
      if (contact.latitude != null && contact.longitude != null) {
        buildUriPrefix(contact.latitude ?: "0", contact.longitude ?: "0")
      } else {
        buildUriPrefix("0", "0")
      }
    val address = contact.buildMapAddress()
    return uriPrefix + address
  }

  override fun execute(): Boolean {


    val uri =
      when {
        // A set query takes precedence over resource and is always paired with coordinates 0,0.
        query != null -> {
          val s = query
          buildUriPrefix("0", "0") + s
        }

        resource != null -> {
          val contact = ccHost.getDalveZo()?.getContact(resource!!)
          if (contact == null) {
            // A missing contact ends the action without launching a map.
            Log.e(TAG, "missing contact for resource")
            return false
          } else {
            // A custom URL that does not start with "geo:" is skipped, so two non-geo custom URLs
            // fall back to buildUri.
            if (contact.custom_map_url != null || contact.custom_map_url2 != null) {
              if (contact.custom_map_url != null && contact.custom_map_url!!.startsWith("geo:")) {
                contact.custom_map_url ?: ""
              } else {
                if (contact.custom_map_url2 != null && contact.custom_map_url2!!.startsWith("geo:")) {
                  contact.custom_map_url2 ?: ""
                } else {
                  buildUri(contact)
                }
              }
            } else {
              buildUri(contact)
            }
          }
        }

        else -> {
          Log.e(TAG, "missing query and resource")
          return false
        }
      }

    Log.e(TAG, "uri= $uri")

    val geoIntent = Intent(
      Intent.ACTION_VIEW, Uri.parse(uri)
    )
    // Naming the package and activity targets that one maps activity rather than letting the
    // system pick a handler for the geo URI.
    geoIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
    ccHost.startActivity(geoIntent)
    return true
  }

}
