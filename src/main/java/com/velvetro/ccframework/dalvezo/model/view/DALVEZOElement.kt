/*
 * Represents one element parsed from JSON, with display texts, icons, colors and a list of named
 * values. fromJSON fills it, the DynamicMenuRow members expose it as a plain row keyed by a hash
 * of its title, and makeCCAction turns its type, title and typed values into a JSON object for a
 * new CCAction.
 */
package com.velvetro.ccframework.dalvezo.model.view

import com.velvetro.ccframework.action.CCAction
import com.velvetro.ccframework.adapter.cc.dmenu.DynamicMenuRow
import app.host2.CCHostActivity
import json.Derived
import json.JsonableBase
import org.json.JSONException
import org.json.JSONObject

class DALVEZOElement : JsonableBase(), DynamicMenuRow {

    var title: String? = null
    var subtitle: String? = null
    var icon: DALVEZOIconDef? = null
    var disclosure: DALVEZOIconDef? = null
    var type: String? = null
    var style: String? = null
    var bg_color: String? = null
    var fg_color: String? = null
    var bg_img: Int = 0
    var bg_img_def: DALVEZOImageDef? = null

    var values: MutableList<DALVEZOValue> = ArrayList<DALVEZOValue>()

    /**
     * Icon, disclosure and background image are optional: a missing or unreadable object leaves
     * that property unchanged. The values array is required, because getJSONArray throws
     * JSONException when the key is absent; entries that fail to parse are skipped.
     */
    override fun fromJSON(jso: JSONObject) {
        super.fromJSON(jso)

        try {
            val def = DALVEZOIconDef()
            val jsoSub = jso.getJSONObject(PROP_ICON)
            def.fromJSON(jsoSub)
            icon = def
        } catch (e: Exception) {
        }

        try {
            val def = DALVEZOIconDef()
            val jsoSub = jso.getJSONObject(PROP_DISCLOSURE)
            def.fromJSON(jsoSub)
            disclosure = def
        } catch (e: Exception) {
        }

        try {
            val def = DALVEZOImageDef()
            val jsoSub = jso.getJSONObject(PROP_BG_IMG_DEF)
            def.fromJSON(jsoSub)
            bg_img_def = def
        } catch (e: Exception) {
        }

        val jsa = jso.getJSONArray(PROP_VALUES)
        // Clearing first makes a repeated parse replace earlier values instead of appending to
        // them.
        values.clear()
        for (i in 0 until jsa.length()) {
            try {
                val ce = DALVEZOValue()
                val jsoSub = jsa.getJSONObject(i)
                ce.fromJSON(jsoSub)
                values.add(ce)
            } catch (e: Exception) {

            }
        }
    }

    @get:Derived
    override val rowType: DynamicMenuRow.RowType
        get() = DynamicMenuRow.RowType.ROW

    /**
     * Computed once on first read, so later title changes do not alter it; equal titles give equal
     * ids, and a null title gives 0.
     */
    @get:Derived
    override val id: Long by lazy { title.hashCode().toLong() }

    override val rowTag: String = TAG_ROW

    @get:Derived
    override val rowTitle: String
        get() = title?:""

    fun getValueByName(name: String?): DALVEZOValue?
    {
        for (ce in values) {
            if (ce.name == name) {
                return ce
            }
        }
        return null
    }

    fun makeCCAction(ccHost: CCHostActivity): CCAction {


        // Only "string" and "int" values are copied, each under its name or an empty key when the
        // name is null; a later value with the same name overwrites an earlier one.
        val jso = JSONObject()
        try {
            jso.put("type", type)
            jso.put("title", title)
            for (ce in values) {
                if (ce.type == "string")
                    jso.put(ce.name ?:"", ce.value)
                if (ce.type == "int")
                    jso.put(ce.name?:"", ce.value)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val action = CCAction(ccHost)
        action.fromJSON(jso)
        return action
    }

    override fun toString(): String {
        return "t:" + title + ", st:" + subtitle + ", i:" + icon?.name + ", d:" + disclosure?.name + ", bg:" + bg_color + ", bgi:" + bg_img + ", t:" + type + ", st:" + style + ", " +
            values.joinToString (
                transform = {"${it.name}:${it.value}"}
            )
    }

    companion object {
        const val PROP_ICON = "icon"
        const val PROP_VALUES = "values"
        const val PROP_BG_IMG_DEF = "bg_img_def"
        const val PROP_DISCLOSURE = "disclosuer"
        const val TAG_ROW = "R"
    }
}
