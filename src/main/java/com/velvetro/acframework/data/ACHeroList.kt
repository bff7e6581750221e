/*
 * A cell list with a header image and title, parsed from JSON as soon as it is built. The
 * inherited parse runs first, then the shallow fields, then the image sub-object; load reads the
 * same data from the "config" directory.
 */
package com.velvetro.acframework.data

import android.content.Context
import app.host.HostActivity
import org.json.JSONObject

class ACHeroList(host: HostActivity, jso: JSONObject) : ACCellsBase(host) {
    var image: ACImage? = null
        protected set
    /**
     * Falls back to "icon.png" with no scale mode set when no image was parsed or assigned.
     */
    fun getImageSafe() = image ?: ACImage("icon.png", ACImage.ScaleMode.MODE_NONE)

    var title: String? = null

    init {
        fromJSON(jso)
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            super.fromJSON(jso)
            fromJSONShallow(jso)

            if (jso.has(PROP_IMAGE)) {
                // MODE_NONE keeps whatever scale mode the image JSON itself carried.
                image = ACImage(jso.getJSONObject(PROP_IMAGE), ACImage.ScaleMode.MODE_NONE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun load(ctx: Context, fileName: String) {
        load(ctx, DIRECTORY, fileName)
    }

    fun removeCell(i: Int) {
        cells.removeAt(i)
    }

    /**
     * Replaces any parsed image with a plain name; chainable.
     */
    fun setImage(imageName: String): ACHeroList {
        this.image = ACImage(imageName, ACImage.ScaleMode.MODE_NONE)
        return this
    }

    companion object {

        private const val TAG = "ACHeroList"

        private val DIRECTORY = "config"

        private val PROP_IMAGE = "image"
    }
}
