/*
 * Models a manifest of five lists of DALVEZODataFile entries: image, menu, view, onboard and
 * onboard group. The constructor runs fromJSON, which rebuilds a list from the JSON array under
 * its key only when that key exists. toJSON always writes all five arrays, so a key missing from
 * the input comes back as an empty array. All parsing shares one try block, so a bad element stops
 * the remaining lists from loading.
 */
package com.velvetro.ccframework.dalvezo.model.data

import json.JsonableBase
import org.json.JSONArray
import org.json.JSONObject

class DALVEZODataManifest(jso: JSONObject) : JsonableBase() {

    /**
     * The lists start empty, and fromJSON refills their contents in place rather than reassigning
     * them.
     */
    var img : MutableList<DALVEZODataFile> = ArrayList<DALVEZODataFile>()
    var menu : MutableList<DALVEZODataFile> = ArrayList<DALVEZODataFile>()
    var view : MutableList<DALVEZODataFile> = ArrayList<DALVEZODataFile>()
    var onboard : MutableList<DALVEZODataFile> = ArrayList<DALVEZODataFile>()
    var onboardGroup : MutableList<DALVEZODataFile> = ArrayList<DALVEZODataFile>()

    init {
        fromJSON(jso)
    }

    companion object {
        private const val TAG = "DALVEZODataManifest"
        private const val PROP_IMG = "img"
        private const val PROP_MENU = "menu"
        private const val PROP_VIEW = "view"
        private const val PROP_ONBOARD = "onboard"
        private const val PROP_ONBOARD_GROUP = "onboardGroup"
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            // Clearing happens only after getJSONArray succeeds, so a value that is not an array
            // leaves the old contents. The range 0..length()-1 is empty for an empty array: length
            // 0 gives 0..-1, which runs no iterations.
            if (jso.has(PROP_IMG)) {
                val jsa_img: JSONArray = jso.getJSONArray(PROP_IMG)
                img.clear()
                for (i_img in 0..jsa_img.length()-1) {
                    // getJSONObject throws on an element that is not an object. The list is
                    // already cleared at that point, so it keeps only the entries added before
                    // that element.
                    val jso2: JSONObject = jsa_img.getJSONObject(i_img)
                    img.add(DALVEZODataFile(jso2))
                }
            }

            if (jso.has(PROP_MENU)) {
                val jsa_menu: JSONArray = jso.getJSONArray(PROP_MENU)
                menu.clear()
                for (i_menu in 0..jsa_menu.length()-1) {
                    val jso2: JSONObject = jsa_menu.getJSONObject(i_menu)
                    menu.add(DALVEZODataFile(jso2))
                }
            }

            if (jso.has(PROP_VIEW)) {
                val jsa_view: JSONArray = jso.getJSONArray(PROP_VIEW)
                view.clear()
                for (i_view in 0..jsa_view.length()-1) {
                    val jso2: JSONObject = jsa_view.getJSONObject(i_view)
                    view.add(DALVEZODataFile(jso2))
                }
            }

            if (jso.has(PROP_ONBOARD)) {
                val jsa_onboard: JSONArray = jso.getJSONArray(PROP_ONBOARD)
                onboard.clear()
                for (i_onboard in 0..jsa_onboard.length()-1) {
                    val jso2: JSONObject = jsa_onboard.getJSONObject(i_onboard)
                    onboard.add(DALVEZODataFile(jso2))
                }
            }

            if (jso.has(PROP_ONBOARD_GROUP)) {
                val jsa_onboardGroup: JSONArray = jso.getJSONArray(PROP_ONBOARD_GROUP)
                onboardGroup.clear()
                for (i_onboard in 0..jsa_onboardGroup.length()-1) {
                    val jso2: JSONObject = jsa_onboardGroup.getJSONObject(i_onboard)
                    onboardGroup.add(DALVEZODataFile(jso2))
                }
            }


        } catch(e: Exception) {
            // Errors are printed and swallowed, which leaves the object partly filled instead of
            // failing construction.
            e.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject {
        try {
            val jso = toJSONShallow()

            // Each array is written even when its list is empty, so the output always carries all
            // five keys.
            val jsa_img = JSONArray()
            for (f_img in img) {
                jsa_img.put(f_img.toJSON())
            }
            jso.put(PROP_IMG, jsa_img)

            val jsa_menu = JSONArray()
            for (f_menu in menu) {
                jsa_menu.put(f_menu.toJSON())
            }
            jso.put(PROP_MENU, jsa_menu)

            val jsa_view = JSONArray()
            for (f_view in view) {
                jsa_view.put(f_view.toJSON())
            }
            jso.put(PROP_VIEW, jsa_view)

            val jsa_onboard = JSONArray()
            for (f_onboard in onboard) {
                jsa_onboard.put(f_onboard.toJSON())
            }
            jso.put(PROP_ONBOARD, jsa_onboard)

            val jsa_onboardGroup = JSONArray()
            for (f_onboard in onboardGroup) {
                jsa_onboardGroup.put(f_onboard.toJSON())
            }
            jso.put(PROP_ONBOARD_GROUP, jsa_onboardGroup)

            return jso
        } catch(e: Exception) {
            e.printStackTrace()
        }
        // Reached only after an exception, so the caller gets an empty object rather than a
        // partial one.
        return JSONObject()
    }
}
