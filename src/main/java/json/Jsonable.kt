/*
 * Marks objects that can render themselves as a JSONObject, used for list elements.
 */
package json

import java.lang.reflect.InvocationTargetException
import org.json.JSONException
import org.json.JSONObject

interface Jsonable {
    @Throws(IllegalAccessException::class, InvocationTargetException::class, JSONException::class)
    fun toJSON(): JSONObject
}
