/*
 * Keeps the app's notifications ordered newest first by send_at and tells registered listeners
 * about additions, removals and changes. addNotification rejects repeats by messageId and trims
 * the list to 100. The list round-trips to JSON as the shallow object fields plus a list array of
 * notifications.
 */
package com.velvetro.acframework.data

import android.util.Log
import json.Jsonable
import json.objectToJsonShallow
import json.populateFromJson
import org.json.JSONArray
import org.json.JSONObject

class NotificationList : Jsonable {
    interface NotificationListener {
        fun onNotificationRemoved(note: ACNotification)
        fun onNotificationAdded(note: ACNotification)
        fun onDataChanged()
    }

    private val notes = mutableListOf<ACNotification>()
    private val listeners = mutableListOf<NotificationListener>()

    fun addNotification(note: ACNotification): Boolean {
        // A repeated messageId returns false without notifying anyone.
        if (notes.any { it.messageId == note.messageId }) {
            return false
        }
        notes.add(note)
        // Listeners hear of the addition before trimming. With 100 notes already held, the new one
        // is announced and then one note is reported removed, which may be the new one if it is
        // the oldest.
        listeners.forEach {
            it.onNotificationAdded(note)
            it.onDataChanged()
        }
        // Overflow drops from the back of the list, which after sortByDate holds the oldest
        // send_at.
        sortByDate()
        while (notes.size > 100) {
            listeners.forEach {
                it.onNotificationRemoved(notes[notes.size - 1])
            }
            notes.removeAt(notes.size - 1)
        }
        sortByDate()
        return true
    }

    fun addListener(listener: NotificationListener) = listeners.add(listener)

    fun removeListener(listener: NotificationListener) = listeners.remove(listener)

    /**
     * Appends to any notes already held, without the messageId check or the 100 cap, then orders
     * them by sent, newest first. A missing list array makes getJSONArray throw JSONException.
     */
    fun loadFromJson(jso: JSONObject) {
        populateFromJson(this, jso)
        val noteList = jso.getJSONArray("list")
        for (i in 0 until noteList.length()) {
            val d = ACNotification()
            val no = noteList.getJSONObject(i)
            d.fromJSON(no)
            notes.add(d)
            Log.e("ACNotificationList", "Adding $d")
        }
        if (notes.size > 1) {
            notes.sortByDescending { it.sent }
        }
    }

    fun getNotification(pos: Int): ACNotification = notes[pos]

    fun size(): Int = notes.size

    fun countUnviewed(): Int = notes.count { !it.viewed }

    fun markAllViewed() {
        notes.forEach { it.viewed = true }
        listeners.forEach { it.onDataChanged() }
    }

    fun sortByDate() {
        if (notes.size > 1) {
            notes.sortByDescending { it.send_at }
        }
    }

    override fun toJSON(): JSONObject {
        val jso = objectToJsonShallow(this)
        if (jso != null) {
            val noteList = JSONArray()
            for (note in notes) {
                noteList.put(note.toJSON())
            }
            jso.put("list", noteList)
            return jso
        }
        // When the shallow conversion yields null, the result is an empty object with no list.
        return JSONObject()
    }

    companion object {
    }
}
