/*
 * Describes an image by name plus rendering strings, filled from JSON or from a name. The scale
 * mode enum is turned into the lowercase string that is stored, and MODE_NONE never overwrites it.
 */
package com.velvetro.acframework.data

import json.JsonableBase
import org.json.JSONObject

class ACImage : JsonableBase {
    var name: String? = null

    var scaleMode: String? = null
    var renderColor: String? = null
    var renderWidth: String? = null
    var renderHeight: String? = null

    constructor(jso: JSONObject) {
        fromJSON(jso)
    }

    /**
     * With MODE_NONE the scale mode stays null.
     */
    constructor(name: String, mode: ScaleMode) {
        this.name = name
        setScaleMode(mode)
    }

    constructor(jso: JSONObject, mode: ScaleMode) {
        // Applying the mode after parsing lets FIT or STRETCH override the JSON value, while NONE
        // keeps it.
        fromJSON(jso)
        setScaleMode(mode)
    }

    fun setScaleMode(value: ScaleMode): ACImage {
        when (value) {
            ScaleMode.MODE_FIT -> this.scaleMode = MODE_FIT
            ScaleMode.MODE_STRETCH -> this.scaleMode = MODE_STRETCH
            // MODE_NONE leaves the current scale mode unchanged
            ScaleMode.MODE_NONE -> return this
        }
        return this
    }

    enum class ScaleMode {
        MODE_NONE,
        MODE_FIT,
        MODE_STRETCH
    }

    companion object {
        private  val MODE_NONE = "none"
        private  val MODE_FIT = "fit"
        private  val MODE_STRETCH = "stretch"
    }
}
