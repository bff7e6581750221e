/*
 * Navigation menu data: the inherited cell list plus logo and background strings and a separate
 * list of footer cells. Parsing and serializing first delegate to the base class and then add the
 * shallow fields and footer cells; load and save use the "config" directory. setSelectedPos flags
 * one main cell as selected.
 */
package com.velvetro.acframework.data

import android.content.Context
import app.host.HostActivity
import org.json.JSONArray
import org.json.JSONObject

class ACNav(host: HostActivity) : ACCellsBase(host) {

    var logo: String? = null
    var footerLogo: String? = null
    var backgroundColor: String? = null

    /**
     * Every cell is cast to ACActionElement, so any other cell type throws; a position outside the
     * range clears the flag on all cells.
     */
    fun setSelectedPos(position: Int) {
        for (i in 0 until cells.size) {
            val element = cells[i] as ACActionElement
            element.isSelected = (i == position)
        }
    }

    /**
     * Filled only by fromJSON; no other member here adds footer cells.
     */
    private val footerCells = mutableListOf<ACActionElement>()

    override fun fromJSON(jso: JSONObject) {
        try {
            super.fromJSON(jso)
            fromJSONShallow(jso)

            if (jso.has(PROP_FOOTER_CELLS)) {
                val jsonArray = jso.getJSONArray(PROP_FOOTER_CELLS)
                // Cleared before refilling so parsing twice does not duplicate footer cells;
                // without the key the old footer cells stay.
                footerCells.clear()
                val count = jsonArray.length()
                for (i in 0 until count) {
                    val cell = ACActionElement(host)
                    cell.fromJSON(jsonArray.getJSONObject(i))
                    footerCells.add(cell)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun load(ctx: Context, fileName: String) {
        load(ctx, ACNav.DIRECTORY, fileName)

    }

    fun save(ctx: Context, fileName: String) {
        save(ctx, ACNav.DIRECTORY, fileName)
    }

    override fun toJSON(): JSONObject {
        // The shallow properties and the footer cells are added to the base result.
        var jso = super.toJSON()

        try {
            val shallow = toJSONShallow()
            // Shallow values are copied over the base result, so on a key clash the shallow value
            // wins.
            for (key in shallow.keys()) {
                jso.put(key, shallow.get(key))
            }
            val footerArray = JSONArray()
            for (cell in footerCells) {
                footerArray.put(cell.toJSON())
            }
            // Always written, as an empty array when there are no footer cells.
            jso.put(PROP_FOOTER_CELLS, footerArray)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return jso
    }

    companion object {

        private val DIRECTORY = "config"

        private val PROP_FOOTER_CELLS = "footerCells"
    }
}
