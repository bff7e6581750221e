package com.velvetro.ccframework.renbetor.data.encounter

import android.content.Context
import android.util.Log

import json.JsonableBase

import org.json.JSONArray
import org.json.JSONObject

/**
 * Cached list of health profiles.
 */
class SCEHealthProfileList : JsonableBase {

    ////////////////////////////////////////////////////////////////////////////
    // Constants
    companion object {
        private const val TAG = "SCEHealthProfileList"
        const val CACHE_DIR_NAME  = "userdata"  // directory of the cached app data in android
        const val CACHE_FILE_NAME = "profiles"  // file name of profiles.json
        const val PROP_PROFILES = "profiles"
    }

    ////////////////////////////////////////////////////////////////////////////
    // Defs
    var profiles: MutableList<SCEHealthProfile> = mutableListOf()


    /**
     * Construct with no fields initialized.
     */
    constructor()

    constructor(jso: JSONObject) {
        fromJSON(jso)
    }

    /**
     * Add a health profile to this list
     * @param profile SCEHealthProfile
     */
    fun addHealthProfile(profile: SCEHealthProfile){
        profiles.add(profile)

        // At most one profile stays marked self. Adding one clears the flag on every profile with
        // a different id, while entries sharing its id keep theirs.
        if(profile.isSelf){
            for(p in profiles){
                if(p.id!= profile.id) {
                    p.isSelf = false
                }
            }
        }
    }

    /**
     * Construct this object from JSON object.
     *
     * @param jso the source JSONObject
     */
    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if(jso.has(PROP_PROFILES)){
                val profilesList = jso.getJSONArray(PROP_PROFILES)
                // The list instance is replaced, not cleared, so earlier references to profiles no
                // longer see this list. Without the key, the current list is kept.
                profiles = ArrayList(profilesList.length())
                for(i in 0 until profilesList.length()){
                    profiles.add(SCEHealthProfile(profilesList.getJSONObject(i)))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Get the health profile from this list with the given id
     * @param id String id of the health profile
     * @return SCEHealthProfile user's profile, or null
     */
    fun getHealthProfile(id: String?): SCEHealthProfile?{
        if(id == null) {
            Log.e(TAG, "getHealthProfile:: returning null with cause id == null")
            return null
        }else {
            for (p in profiles) {
                // The id is compared ignoring case, the same rule used by remove and update.
                if (p.id.equals(id, ignoreCase = true)) {
                    return p
                }
            }
        }
        Log.e(TAG, "getHealthProfile:: returning null for id " + id + " with cause id not found in list")
        return null
    }

    /**
     * Load the profile from android cache file.
     *
     * @param ctx instance of context in android
     */
    fun load(ctx: Context) {
        // This reads userdata/profiles.json and must use the same names as save.
        super.load(ctx, CACHE_DIR_NAME, CACHE_FILE_NAME + ".json")
    }

    /**
     * Remove the health profile
     * @param profile SCEHealthProfile
     */
    fun removeHealthProfile(profile: SCEHealthProfile){

        for(i in 0 until profiles.size) {
            if (profiles[i].id.equals(profile.id, ignoreCase = true)) {
                profiles.removeAt(i)
                return
            }
        }
    }

    /**
     * Save this profile to android cache file.
     *
     * @param ctx instance of context in android
     */
    fun save(ctx: Context) {
        super.save(ctx, CACHE_DIR_NAME, CACHE_FILE_NAME + ".json")
    }

    /**
     * Gets the count of the profile in this list
     *
     * @return count of the profiles of this list
     *
     */
    fun size(): Int{
        return profiles.size
    }

    /**
     * Get JSON representation of this object.
     *
     * @return JSONObject that represents this object
     */
    override fun toJSON(): JSONObject {
        try {
            val jso = toJSONShallow()
            val profileslist = JSONArray()
            for( profile in profiles) {
                profileslist.put(profile.toJSON())
            }
            jso.put(PROP_PROFILES, profileslist)
            return jso
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return JSONObject()
    }

    /**
     * Update the health profile at this list
     * @param profile SCEHealthProfile
     */
    fun updateHealthProfile(profile: SCEHealthProfile){
        // A profile whose id is not in the list is not appended, but the self-flag clearing below
        // still runs.
        for(i in 0 until profiles.size){
            if(profiles[i].id.equals(profile.id, ignoreCase = true)){
                profiles[i] = profile
                break
            }
        }

        // This keeps the single-self rule of addHealthProfile for updates.
        if(profile.isSelf){
            for(i in 0 until profiles.size) {
                if (profiles[i].id != profile.id) {
                    profiles[i].isSelf = false
                }
            }
        }
    }
}
