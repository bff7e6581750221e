/*
 * Holds the ordered body areas parsed from a "bodyareas" JSON array and exposes bounds-checked
 * indexed access. fromJSON builds one SCBodyArea per array element. toJSON rebuilds the array from
 * each area's own toJSON.
 */
package com.velvetro.ccframework.renbetor.data.content

import json.JsonableBase
import org.json.JSONArray
import org.json.JSONObject

class SCBodyAreaList : JsonableBase {

    companion object {
        protected const val PROP_BODYAREAS = "bodyareas"
    }

    var bodyAreas: MutableList<SCBodyArea> = mutableListOf()

    constructor(jso: JSONObject) {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)
            if (jso.has(PROP_BODYAREAS)) {
                val jsaBodyAreas = jso.getJSONArray(PROP_BODYAREAS)
                // The list is cleared only when the key is present, so a missing key keeps the
                // current areas. A bad element stops the loop, and the areas added before it
                // remain.
                bodyAreas.clear()
                val len = jsaBodyAreas.length()
                for (i in 0 until len) {
                    val jsoBodyArea = jsaBodyAreas.getJSONObject(i)
                    bodyAreas.add(SCBodyArea(jsoBodyArea))
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Returns null instead of throwing outside 0..size-1. With 3 areas, get(3) and get(-1) are
     * both null.
     */
    operator fun get(pos: Int): SCBodyArea? {
        return if (pos in 0 until size()) {
            bodyAreas[pos]
        } else null
    }

    fun size(): Int {
        return bodyAreas.size
    }

    override fun toJSON(): JSONObject {
        return try {
            val obj: JSONObject = toJSONShallow()
            val array = JSONArray()
            for (bodyArea in bodyAreas) {
                array.put(bodyArea.toJSON())
            }
            obj.put(PROP_BODYAREAS, array)
            obj
        } catch (ex: Exception) {
            ex.printStackTrace()
            JSONObject()
        }
    }
}
