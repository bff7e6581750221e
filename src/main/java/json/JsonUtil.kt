/*
 * Maps between plain objects and org.json values by reflection over their public getters and
 * setters. A property key comes from a get or set method name by lowercasing its fourth character
 * and keeping the rest, so both directions agree on keys. objectToJsonShallow writes primitive and
 * String getters, objectToJson adds list getters whose elements are Jsonable, and populateFromJson
 * reads keys back through setters. Methods annotated with Derived are skipped in every direction.
 * The other helpers convert string lists and parse text into a JSONObject.
 */
package json

import android.util.Log
import com.velvetro.acframework.data.parseIso
import java.lang.reflect.InvocationTargetException
import java.text.ParseException
import java.util.ArrayList
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Returns null for a null list; otherwise each string is added in list order.
 */
fun toJsonArray(list: List<String>?): JSONArray? {
    return if (list != null) {
        JSONArray().apply {
            for (s in list) put(s)
        }
    } else null
}

/**
 * Sets each property of o from obj by calling the one-argument set methods that take a primitive
 * or String, are not marked Derived and whose key is present. Nothing happens if either argument
 * is null. A JSONException from a typed getter such as getInt propagates, while an exception
 * thrown inside a setter is only logged.
 */
@Throws(IllegalAccessException::class, ParseException::class, JSONException::class)
fun populateFromJson(o: Any?, obj: JSONObject?) {
    o?.let { targetObject ->
        obj?.let { jso ->
            targetObject.javaClass.methods.forEach { method ->

                val name = method.name

                if (method.parameterTypes.size == 1) {


                    val c = method.parameterTypes[0]

                    if (name.startsWith("set") && (c.isPrimitive || (c == String::class.java))) {

                        if (method.annotations.filter { it.annotationClass == Derived::class }.isEmpty()) {

                            // Key from the setter name, e.g. setUserName gives userName and setX
                            // gives x.
                            var s = name.substring(3, 4).lowercase()
                            if (name.length > 4) {
                                s += name.substring(4)
                            }

                            // A missing key leaves the current field value untouched.
                            if (jso.has(s)) {

                                try {

                                    when (c) {

                                        Int::class.javaPrimitiveType -> {
                                            method.invoke(targetObject, jso.getInt(s))
                                        }


                                        Long::class.javaPrimitiveType -> {
                                            method.invoke(targetObject, jso.getLong(s))
                                        }


                                        Float::class.javaPrimitiveType -> {
                                            // JSON has no float type, so the double is narrowed.
                                            method.invoke(targetObject, jso.getDouble(s).toFloat())
                                        }


                                        Double::class.javaPrimitiveType -> {
                                            method.invoke(targetObject, jso.getDouble(s))
                                        }


                                        Boolean::class.javaPrimitiveType -> {
                                            method.invoke(targetObject, jso.getBoolean(s))
                                        }


                                        String::class.java -> {
                                            method.invoke(targetObject, jso.getString(s))
                                        }

                                        Date::class.java -> {
                                            method.invoke(targetObject, parseIso(jso.getString(s)))
                                        }
                                    }
                                } catch (e: java.lang.reflect.InvocationTargetException) {
                                    Log.e("JsonUtilKt", "" + e.message)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns null when either argument is null or the key is missing.
 */
fun jsonToStringList(jso: JSONObject?, propertyName: String?): MutableList<String>? {
    var list: MutableList<String>? = null

    if (jso != null && propertyName != null && jso.has(propertyName)) {

        // If getJSONArray throws, list stays null; a failure on a later element returns the
        // strings read so far.
        try {
            val array = jso.getJSONArray(propertyName)

            list = ArrayList(array.length())

            for (i in 0 until array.length()) {

                val s = array.getString(i)
                list.add(s)
            }
        } catch (e: Exception) {
            Log.e("JsonUtilKt", "property $propertyName ${e.message}")
        }
    }

    return list
}

@Throws(JSONException::class)
fun parseJsonObject(str: String?): JSONObject {
    // Null or empty text gives an empty object; text whose top-level value is not an object, such
    // as an array, fails the cast with ClassCastException.
    return if (str.isNullOrEmpty()) JSONObject() else JSONTokener(str).nextValue() as JSONObject
}

/**
 * Builds the shallow object, then adds one JSONArray for each no-argument get method that returns
 * a List, filled with each element's toJSON output. Returns null only when objectToJsonShallow
 * does.
 */
@Throws(IllegalAccessException::class, InvocationTargetException::class, JSONException::class)
fun objectToJson(o: Any): JSONObject? {

    val obj = objectToJsonShallow(o)

    return obj?.apply {
        o.javaClass.methods.forEach { method ->

            val name = method.name

            if (name.startsWith("get")) {

                if (method.parameterTypes.isEmpty()) {

                    if (method.annotations.filter { it.annotationClass == Derived::class }.isEmpty()) {

                        try {
                            val retVal = method.invoke(o)

                            if (retVal is List<*>) {

                                val store = JSONArray()

                                (retVal as List<Jsonable>).forEach {
                                    store.put(it.toJSON())
                                }

                                var s = name.substring(3, 4).lowercase()
                                if (name.length > 4) {
                                    s += name.substring(4)
                                }

                                // Put only after every element has converted, so a partly filled
                                // array is never written.
                                put(s, store)
                            }
                        } catch (e: ClassCastException) {
                            //ignore, not Jsonable
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns null for null o; otherwise an object holding every non-null value of the no-argument,
 * non-Derived get methods that return a primitive or String.
 */
@Throws(IllegalAccessException::class, InvocationTargetException::class, JSONException::class)
fun objectToJsonShallow(o: Any?): JSONObject? {

    o?.let {

        val obj = JSONObject()

        o.javaClass.methods.forEach { method ->

            val name = method.name

            val returnType = method.returnType
            if (name.startsWith("get") && (returnType.isPrimitive || (returnType == String::class.java))) {

                if (method.parameterTypes.isEmpty()) {

                    if (method.annotations.filter { it.annotationClass == Derived::class }.isEmpty()) {

                        var s = name.substring(3, 4).lowercase()
                        if (name.length > 4) {
                            s += name.substring(4)
                        }

                        // Boxed primitives are never null, so only null String values are dropped;
                        // the getter runs twice, once for the check and once for the value.
                        if (method.invoke(o) != null) {
                            obj.put(s, method.invoke(o))
                        }
                    }
                }
            }
        }

        return obj
    }

    return null
}
