/*
 * Keeps favourite contacts in a JSON file with no cache in memory. Every read parses the whole
 * file through getStubs. Every change is a read-modify-write that builds a new list and hands it
 * to save, which replaces the whole file.
 */
package com.velvetro.cfframework.util

import app.host.HostActivity
import app.host.loadJson
import app.host.saveJson
import com.velvetro.cfframework.model.CFContact
import org.json.JSONArray
import org.json.JSONObject

/**
 * The user's favourite contacts, kept on the device as favorites.json in filesDir, each one as a
 * stub (id, title, subtitle).
 */
class FavoritesStore(private val host: HostActivity?) {

    companion object {
        const val TAG = "FavoritesStore"
        private const val FILE_NAME = "favorites.json"
        private const val PROP_FAVORITES = "favorites"
    }

    /**
     * The stored favourites, in the order they were added; an absent or unreadable file gives an
     * empty list.
     */
    fun getStubs(): List<CFContactStub> {
        val stubs = mutableListOf<CFContactStub>()
        // An absent or non-array "favorites" value gives null, and the empty list is returned.
        val array = host.loadJson(FILE_NAME)?.optJSONArray(PROP_FAVORITES) ?: return stubs
        for (i in 0 until array.length()) {
            // Entries that are not JSON objects are skipped.
            array.optJSONObject(i)?.let { stubs.add(CFContactStub(it)) }
        }
        return stubs
    }

    fun isFavorite(id: Long?): Boolean {
        if (id == null) return false
        // Ids are matched as decimal text: 42L becomes "42" and matches a stub whose id is "42".
        val key = id.toString()
        return getStubs().any { it.id == key }
    }

    fun addFavorite(contact: CFContact) {
        val key = contact.id.toString()
        // Any earlier stub for this contact is dropped first, so each id is stored at most once.
        // Re-adding a contact moves it to the end.
        val stubs = getStubs().filter { it.id != key }.toMutableList()
        stubs.add(CFContactStub().apply {
            id = key
            title = contact.title ?: ""
            subtitle = contact.subtitle ?: ""
        })
        save(stubs)
    }

    /**
     * A null id returns before anything is read or written.
     */
    fun removeFavorite(id: Long?) {
        if (id == null) return
        val key = id.toString()
        // An id that is not stored still rewrites the file, with the same list.
        save(getStubs().filter { it.id != key })
    }

    private fun save(stubs: List<CFContactStub>) {
        val array = JSONArray()
        for (stub in stubs) {
            array.put(JSONObject().apply {
                put("id", stub.id)
                put("title", stub.title)
                put("subtitle", stub.subtitle)
            })
        }
        // Writes {"favorites":[{id,title,subtitle},...]}, the shape getStubs reads back.
        host.saveJson(FILE_NAME, JSONObject().put(PROP_FAVORITES, array))
    }
}
