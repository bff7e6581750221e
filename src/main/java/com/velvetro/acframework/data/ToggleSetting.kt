/*
 * Holds a keyed, titled on/off setting. The changed flag becomes true once enabled is assigned a
 * different value and is never cleared. toJSON gives the shallow reflective JSON, or an empty
 * object when that returns null.
 */
package com.velvetro.acframework.data

import json.Jsonable
import json.objectToJsonShallow
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.InvocationTargetException

class ToggleSetting(key:String, title:String, shouldEnable:Boolean) : Jsonable{
    val key = key
    val title = title
    var changed:Boolean = false
        private set
    var enabled:Boolean = shouldEnable
        set(value) {
            // Only a real change sets the flag. true→true leaves it false, true→false sets it, and
            // a later false→true keeps it true.
            if(field != value){
                changed = true
            }
            field = value
        }

    init {
        //Set Changed False Just in Case Constructor Sets Enabled
        changed = false
    }


    @Throws(IllegalAccessException::class, InvocationTargetException::class, JSONException::class)
    override fun toJSON(): JSONObject {
        return objectToJsonShallow(this) ?: JSONObject()
    }

}
