/*
 * Holds a contact's title, phone, address, coordinates, links and optional image. It is parsed
 * from JSON or loaded by file name from the config/data directory.
 */
package com.velvetro.acframework.data

import android.content.Context
import json.JsonableBase
import org.json.JSONObject

class ACContact : JsonableBase {
    var title: String?=null
    var phone: String?=null
    var address: String?=null
    var addressreturns: String?=null
    var latitude: String?=null
    var longitude: String?=null
    var maps_url: String?=null
    var website: String?=null
    var image: ACImage?=null

    constructor()

    constructor(jso: JSONObject) {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            super.fromJSON(jso)
            // Both the base parse and the shallow parse run on the same object before the nested
            // image is read.
            fromJSONShallow(jso)
            if (jso.has(PROP_IMAGE)) {
                image =
                    ACImage(jso.getJSONObject(PROP_IMAGE), com.velvetro.acframework.data.ACImage.ScaleMode.MODE_NONE)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun load(ctx: Context, fileName: String) {
        load(ctx, DIRECTORY, fileName)
    }

    companion object {
        private val TAG = "ACContact"
        private val DIRECTORY = "config/data"
        private val PROP_IMAGE = "image"
    }

}
