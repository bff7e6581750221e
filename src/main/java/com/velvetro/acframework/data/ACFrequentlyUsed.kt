/*
 * Counts how often each string key is used and persists the counts to a file named by the instance
 * in the "RUNTIME" directory. The constructor loads saved counts through the base class, and each
 * mutating call changes the in-memory list and then saves at once, so the file always follows the
 * latest change. Counts are stored as Tuple entries serialized into a JSON array under "list".
 * Reading the ordered keys sorts the shared list in place, which also changes the order later
 * written to disk.
 */
package com.velvetro.acframework.data

import android.content.Context
import android.util.Log
import json.JsonableBase
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Collections

class ACFrequentlyUsed(val ctx: Context, val name: String) : JsonableBase() {
    /**
     * Entries are added by increment or decrement only when no entry with that key exists; the
     * order stays unspecified until keys sorts it.
     */
    private var list: MutableList<Tuple> = ArrayList()

    init {
        try {
            // A missing or unreadable file is only printed, leaving the list empty.
            load(ctx, FREQ_USED_DIRECTORY, name)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Removes only the first entry with the key, and saves even when nothing matched.
     */
    fun clear(key: String) {
        try {
            val tuple = list.firstOrNull { t -> t.key == key }
            if (tuple != null) {
                list.remove(tuple)
            }
            saveFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun clearAll() {
        try {
            list = ArrayList()
            saveFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun decrement(key: String) {
        try {
            var tuple = list.firstOrNull { t -> t.key == key }
            // An unknown key starts at 0, so its first decrement stores -1.
            if (tuple == null) {
                tuple = Tuple(key, 0)
                list.add(tuple)
            }
            tuple.dec()

            saveFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            fromJSONShallow(jso)

            // Without a "list" key the current entries are kept rather than cleared.
            if (jso.has(PROP_LIST)) {
                val jsList = jso.getJSONArray(PROP_LIST)
                val size = jsList.length()
                list = ArrayList(size)
                for (i in 0..size - 1) {
                    list.add(Tuple(jsList.getJSONObject(i)))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Keys ordered by descending use count
    val keys: List<String>
        get() {
            val keys = ArrayList<String>()
            try {
                // Sorting mutates the stored list; Collections.sort is stable, so entries with
                // equal counts keep their relative order. Entries with a null key are skipped.
                Collections.sort(list, TupleComparator())
                for (t in list) {
                    if (t.key != null) {
                        keys.add(t.key!!)
                    }
                }
            } catch (ignore: Exception) {
                Log.i(TAG, "No Frequently Used")
            }

            return keys
        }

    /**
     * Returns -1 for an unknown key, but a key created by a single decrement also holds -1, so the
     * two cases look the same.
     */
    fun getUsedCount(key: String): Int {
        try {
            for (t in list) {
                if (t.key == key) {
                    return t.uses
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return -1
    }

    fun increment(key: String) {
        try {
            var tuple = list.firstOrNull { t -> t.key == key }
            // A new key starts at 0 and reaches 1 after this call.
            if (tuple == null) {
                tuple = Tuple(key, 0)
                list.add(tuple)
            }
            tuple.inc()

            saveFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Throws(JSONException::class)
    protected fun saveFile() {
        // Every save logs the whole list as JSON indented by 4 spaces, plus the directory and file
        // name.
        Log.e(TAG, toJSON().toString(4))
        Log.e(TAG, "$FREQ_USED_DIRECTORY $name")
        save(ctx, FREQ_USED_DIRECTORY, name)
    }

    override fun toJSON(): JSONObject {
        try {
            val json = toJSONShallow()

            val jList = JSONArray()
            for (t in list) {
                jList.put(t.toJSON())
            }

            json.put(PROP_LIST, jList)

            return json
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return JSONObject()
    }

    protected inner class Tuple : JsonableBase {
        var key: String? = null
        var uses: Int = 0

        constructor() {}

        constructor(jso: JSONObject) {
            fromJSON(jso)
        }

        constructor(key: String, uses: Int) {
            this.key = key
            this.uses = uses
        }

        /**
         * Postfix decrement returns the value before the change: with uses 3 it returns 3 and
         * leaves 2.
         */
        fun dec(): Int {
            return uses--
        }

        fun inc(): Int {
            return uses++
        }
    }

    protected inner class TupleComparator : Comparator<Tuple> {

        override fun compare(t: Tuple, t1: Tuple): Int {
            // Gives descending order: t with 2 uses and t1 with 5 yield 3, so t sorts after t1.
            return t1.uses - t.uses
        }
    }

    companion object {
        private val TAG = "ACFrequentlyUsed"
        private val PROP_LIST = "list"
        private val FREQ_USED_DIRECTORY = "RUNTIME"
    }
}
