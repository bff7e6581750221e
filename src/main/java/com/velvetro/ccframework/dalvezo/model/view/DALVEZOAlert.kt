/*
 * Extends the base alert by parsing its "buttons" array into DALVEZOElement objects stored in
 * ccButtons, after the base class has read the same JSON.
 */
package com.velvetro.ccframework.dalvezo.model.view

import app.host.HostActivity

import com.velvetro.acframework.data.ACAlert

import org.json.JSONObject

class DALVEZOAlert : ACAlert {
    val ccButtons = mutableListOf<DALVEZOElement>() // specialized api buttons

    // region ctor
    constructor(host: HostActivity) : super(host)
    // endregion ctor

    // region JSON-serializable override
    override fun fromJSON(jso: JSONObject) {
        super.fromJSON(jso)

        if (jso.has("buttons")) {
            val jsa = jso.getJSONArray("buttons")

            // The list is cleared only when the key is present, so JSON without buttons keeps the
            // earlier list, and parsing again does not duplicate entries.
            ccButtons.clear()

            for (i in 0 until jsa.length()) {
                ccButtons.add(DALVEZOElement().apply { fromJSON(jsa.getJSONObject(i)) })
            }
        }
    }
    // endregion JSON-serializable override
}
