/*
 * Nullable HostActivity extensions that read or write JSON through AssetUtil; a null receiver
 * returns null or writes nothing.
 */
package app.host

import app.util.AssetUtil
import org.json.JSONObject

fun HostActivity?.loadJson(fileName: String): JSONObject? {
    return if (this != null) AssetUtil.loadJson(this, fileName) else null
}

fun HostActivity?.saveJson(fileName: String, jso: JSONObject) {
    if (this != null) {
        AssetUtil.writeJsonToRoot(this, fileName, jso)
    }
}
