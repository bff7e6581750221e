/*
 * Base for objects that serialize themselves through the reflective helpers in JsonUtil. fromJSON
 * and toJSON log failures instead of throwing, while the shallow variants let exceptions reach the
 * caller. load and save pair these with AssetUtil directory reads and writes.
 */
package json

import android.content.Context
import android.util.Log
import app.util.AssetUtil
import java.lang.reflect.InvocationTargetException
import java.text.ParseException
import org.json.JSONException
import org.json.JSONObject

abstract class JsonableBase : Jsonable {

    companion object {
        const val JSON_EXT = ".json"

        private const val TAG = "JsonableBase"
    }

    /**
     * Open so subclasses can add their own handling; any exception is logged and the object keeps
     * whatever setters ran before it.
     */
    open fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso);
        } catch (e: Exception) {
            Log.e(TAG, "" + e.message)
        }

    }

    @Throws(IllegalAccessException::class, ParseException::class, JSONException::class)
    fun fromJSONShallow(jso: JSONObject) {
        populateFromJson(this, jso)
    }

    fun load(ctx: Context, directory: String, fileName: String) {

        val obj = AssetUtil.loadJsonFromDirectory(ctx, directory, fileName)

        // A null result from the loader leaves the object unchanged.
        if (obj != null) {
            fromJSON(obj)
        }
    }

    fun save(ctx: Context, directory: String, fileName: String) {
        AssetUtil.writeJsonToDirectory(ctx, directory, fileName, toJSON())
    }

    override fun toJSON(): JSONObject {
        return try {
            // Any exception yields an empty object instead of propagating.
            objectToJson(this) ?: JSONObject()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "" + e.message)
            JSONObject()
        }
    }

    @Throws(IllegalAccessException::class, InvocationTargetException::class, JSONException::class)
    fun toJSONShallow(): JSONObject {
        return objectToJsonShallow(this) ?: JSONObject()
    }
}
