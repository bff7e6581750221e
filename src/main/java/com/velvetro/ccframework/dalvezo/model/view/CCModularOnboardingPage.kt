/*
 * Turns one onboarding page's JSON into a title, a message and a tile element. The tile can come
 * from the host's menu or from the data itself. When a parent tile pointer is present, the tile is
 * looked up in the menu's first section. The embedded tile element is decoded with Gson when there
 * is no pointer, or when the lookup finds nothing. Exceptions are printed and swallowed, so the
 * page keeps whatever was set before the failure.
 */
package com.velvetro.ccframework.dalvezo.model.view

import android.util.Log
import app.host2.CCHostActivity
import json.JsonableBase
import com.google.gson.Gson
import org.json.JSONObject

class CCModularOnboardingPage(jso: JSONObject, ccHost: CCHostActivity) : JsonableBase() {
    var title: String? = null
    var message: String? = null
    var tileElement: DALVEZOElement? = null
    var parentTilePointer: String? = null 
    protected var navMenu: DALVEZOMenu? = null
    protected var ccHost: CCHostActivity = ccHost
    /**
     * Returns true at the first element in the first section that has any values entry equal to
     * parentTilePointer. Returns false when the menu, its sections or the elements are null, or
     * when nothing matches.
     */
    private fun fillTileFromParent(): Boolean {
        val elements = navMenu?.sections?.get(0)?.elements
        elements?.let {
            for (element in it) {
                for (entry in element.values) {
                    if(entry.value == parentTilePointer) {
                        this.tileElement = element
                        return true
                    }
                }
            }
        }
        return false
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_PARENT_TILE_POINTER)) {
                Log.e(TAG, "data has $PROP_PARENT_TILE_POINTER")
                // This lookup reads navMenu, which is why init fetches the menu before calling
                // fromJSON.
                if (!fillTileFromParent()) {
                    Log.e(TAG, "fillTileFromParent() failed")
                    // fall back to the tile element embedded in the data
                    if (jso.has(PROP_TILE_ELEMENT)) {
                        Log.i(TAG, "data has $PROP_TILE_ELEMENT")
                        val mapper = Gson()
                        // The nested object is turned back into text so that Gson can map it onto
                        // DALVEZOElement.
                        val json = jso.getJSONObject(PROP_TILE_ELEMENT).toString()
                        tileElement = mapper.fromJson(json, DALVEZOElement::class.java)
                    }
                }
            } else {
                if (jso.has(PROP_TILE_ELEMENT)) {
                    Log.i(TAG, "data has $PROP_TILE_ELEMENT")
                    val mapper = Gson()
                    val json = jso.getJSONObject(PROP_TILE_ELEMENT).toString()
                    tileElement = mapper.fromJson(json, DALVEZOElement::class.java)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "CCModularOnboardingPage"
        const val PROP_TILE_ELEMENT = "tileElement"
        const val PROP_PARENT_TILE_POINTER = "parentTilePointer"
    }

    /**
     * This comes after the ccHost property so that it is already set. navMenu must be loaded
     * before fromJSON runs.
     */
    init {
        navMenu = ccHost.getMenu()
        fromJSON(jso)
    }
}
