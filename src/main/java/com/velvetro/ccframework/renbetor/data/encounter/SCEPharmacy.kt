package com.velvetro.ccframework.renbetor.data.encounter

import android.content.Context

import json.JsonableBase

import org.json.JSONObject

/**
 * Pharmacy information
 */
class SCEPharmacy : JsonableBase {
    ////////////////////////////////////////////////////////////////////////////
    // Constants
    companion object {
        const val CACHE_DIR_NAME  = "userdata"  // directory of the cached app data in android
        const val CACHE_FILE_NAME = "pharmacy"  // file name of pharmacy.json
    }

    ////////////////////////////////////////////////////////////////////////////
    // Defs
    var name  : String = ""
    var phone : String = ""

    /**
     * Construct with no fields initialized.
     */
    constructor()

    constructor(jso: JSONObject) {
        fromJSON(jso)
    }

    /**
     * Load the information from android cache file.
     *
     * @param ctx instance of context in android
     */
    fun load(ctx: Context) {
        // This uses userdata/pharmacy.json in the same directory as the profile list, with a
        // separate file name so they do not overwrite each other.
        super.load(ctx, CACHE_DIR_NAME, CACHE_FILE_NAME + ".json")
    }

    /**
     * Save this information to android cache file.
     *
     * @param ctx instance of context in android
     */
    fun save(ctx: Context) {
        super.save(ctx, CACHE_DIR_NAME, CACHE_FILE_NAME + ".json")
    }

}
