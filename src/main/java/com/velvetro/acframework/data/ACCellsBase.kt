/*
 * Keeps an ordered list of action elements, read from and written to JSON under a single cells
 * key. No other fields are parsed or written here.
 */
package com.velvetro.acframework.data

import app.host.HostActivity
import json.JsonableBase
import org.json.JSONArray
import org.json.JSONObject

open class ACCellsBase(protected var host: HostActivity) : JsonableBase() {
    var cells: MutableList<ACActionElement> = ArrayList()
        protected set

    fun addCell(ae: ACActionElement) {
        cells.add(ae)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            if (jso.has(PROP_CELLS)) {
                val jsa = jso.getJSONArray(PROP_CELLS)
                // The old cells are cleared only when the key exists, and a failure partway leaves
                // the cells parsed so far.
                cells.clear()
                for (i in 0 until jsa.length()) {
                    val cell = ACActionElement(host)
                    val btn = jsa.getJSONObject(i)
                    cell.fromJSON(btn)
                    cells.add(cell)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    operator fun get(pos: Int): ACActionElement {
        // Positions follow the list order, and an out-of-range pos throws.
        return cells[pos]
    }

    override fun toJSON(): JSONObject {
        val jso = JSONObject()
        val jsa = JSONArray()
        try {
            for (cell in cells) {
                jsa.put(cell.toJSON())
            }
            // The key is written even when the list is empty.
            jso.put(PROP_CELLS, jsa)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return jso
    }

    companion object {
        private val PROP_CELLS = "cells"
    }
}
