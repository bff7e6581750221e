/*
 * Models one language entry: an active flag, a locale code, numeric version ids for four stages
 * (edit, QA, preview QA and released), and an optional nested definition for each stage. The
 * status constants in the companion select a stage. findAppVer, findModified and findVerIdByStatus
 * match a status case-insensitively and fall back to "0.0.0" or 0 when the status is unknown or
 * the stage's definition is absent. findVerStatusById maps an id back to a status. The constructor
 * runs fromJSON, so every instance is filled on creation, and toJSON writes back only the
 * definitions that are set.
 */
package com.velvetro.ccframework.dalvezo.model.data

import android.util.Log
import json.JsonableBase
import org.apache.commons.lang3.LocaleUtils
import org.json.JSONObject
import java.util.Locale

class DALVEZODataLanguage(jso: JSONObject) : JsonableBase() {

    var active : Boolean = false
    var lang : String = ""
    /**
     * Stage version ids default to 0. findVerIdByStatus also returns 0 for an unknown status, so a
     * caller cannot tell an unset id from a bad status.
     */
    var pub_ver : Int = 0
    var prev_ver : Int = 0
    var qa_ver : Int = 0
    var edit_ver : Int = 0

    /**
     * Each definition stays null unless its key was present in the parsed JSON, and the find
     * methods treat null as a reason to return their default.
     */
    var pub_ver_def : DALVEZODataVerDef? = null
    var prev_ver_def : DALVEZODataVerDef? = null
    var qa_ver_def : DALVEZODataVerDef? = null
    var edit_ver_def : DALVEZODataVerDef? = null

    init {
        fromJSON(jso)
    }

    companion object {
        private const val TAG = "DALVEZODataLanguage"
        private const val PROP_PUB_VER_DEF = "pub_ver_def"
        private const val PROP_PREV_VER_DEF = "prev_ver_def"
        private const val PROP_QA_VER_DEF = "qa_ver_def"
        private const val PROP_EDIT_VER_DEF = "edit_ver_def"
        /**
         * Status values shared by all four lookup methods. Comparisons ignore case, so
         * "70_released" selects the same stage as VER_PUB.
         */
        const val VER_PUB = "70_RELEASED"
        const val VER_QA = "30_QA"
        const val VER_PREV = "50_CL_QA"
        const val VER_EDIT = "10_EDIT"
    }

    fun getLocale() : Locale {

        // LocaleUtils expects codes such as "en_US", which gives language en and country US. A
        // malformed code throws IllegalArgumentException, which is not caught here.
        return LocaleUtils.toLocale(lang)
    }

    /**
     * Starts from "0.0.0" and replaces it only when the stage's definition, its app_ver_and_def
     * and that object's versionString are all non-null. Any null along the chain returns the
     * default early.
     */
    fun findAppVer(status: String) : String {
        var appVerString = "0.0.0"

        try {
            if (status.equals(VER_EDIT, ignoreCase = true)) {
                val ver_def: DALVEZODataVerDef = edit_ver_def ?: return appVerString
                appVerString = ver_def.app_ver_and_def?.versionString ?: return appVerString

            } else if (status.equals(VER_QA, ignoreCase = true)) {
                val ver_def: DALVEZODataVerDef = qa_ver_def ?: return appVerString
                appVerString = ver_def.app_ver_and_def?.versionString ?: return appVerString

            } else if (status.equals(VER_PREV, ignoreCase = true)) {
                val ver_def: DALVEZODataVerDef = prev_ver_def ?: return appVerString
                appVerString = ver_def.app_ver_and_def?.versionString ?: return appVerString

            } else if (status.equals(VER_PUB, ignoreCase = true)) {
                val ver_def: DALVEZODataVerDef = pub_ver_def ?: return appVerString
                appVerString = ver_def.app_ver_and_def?.versionString ?: return appVerString

            } else  {
                Log.e(
                    TAG,
                    "did not find fw_ver_and for status: ${status}, returning \"0.0.0\""
                )
                return appVerString
            }
        } catch(e: Exception) {
            Log.e(
                TAG,
                "did not find fw_ver_and for status (null def): ${status}, returning \"0.0.0\""
            )
            e.printStackTrace()
        }

        return appVerString
    }

    /**
     * Uses the same stage selection as findAppVer but reads the definition's modified value. A
     * missing definition or an unknown status yields 0.
     */
    fun findModified(status: String): Long {
        var modified: Long = 0

        try {
            if (status.equals(VER_EDIT, ignoreCase = true)) {
                val ver_def: DALVEZODataVerDef = edit_ver_def ?: return modified
                modified = ver_def.modified

            } else if (status.equals(VER_QA, ignoreCase = true)) {
                val ver_def: DALVEZODataVerDef = qa_ver_def ?: return modified
                modified = ver_def.modified

            } else if (status.equals(VER_PREV, ignoreCase = true)) {
                val ver_def: DALVEZODataVerDef = prev_ver_def ?: return modified
                modified = ver_def.modified

            } else if (status.equals(VER_PUB, ignoreCase = true)) {
                val ver_def: DALVEZODataVerDef = pub_ver_def ?: return modified
                modified = ver_def.modified

            } else  {
                Log.e(
                    TAG,
                    "did not find modified for status: ${status}, returning 0"
                )
                return modified
            }
        } catch(e: Exception) {
            Log.e(
                TAG,
                "did not find modified for status (null def): ${status}, returning 0"
            )
            e.printStackTrace()
        }

        return modified
    }

    /**
     * Reads the plain id field for the stage and never touches the nested definitions, so it works
     * even when they are null.
     */
    fun findVerIdByStatus(status: String): Int
    {
        var ver_id = 0

        if (status.equals(VER_EDIT, ignoreCase = true)) {
            ver_id = edit_ver

            Log.i(TAG, "findVerIdByStatus() returning edit_ver ${ver_id}")

        } else if (status.equals(VER_QA, ignoreCase = true)) {
            ver_id = qa_ver

            Log.i(TAG, "findVerIdByStatus() returning qa_ver ${ver_id}")

        } else if (status.equals(VER_PREV, ignoreCase = true)) {
            ver_id = prev_ver

            Log.i(TAG, "findVerIdByStatus() returning prev_ver ${ver_id}")

        } else if (status.equals(VER_PUB, ignoreCase = true)) {
            ver_id = pub_ver

            Log.i(TAG, "findVerIdByStatus() returning pub_ver ${ver_id}")

        } else {
            Log.e(TAG, "did not find ver for status: ${status}")
        }

        return ver_id
    }

    fun findVerStatusById(id: Int): String?
    {
        // Branches are tried in order, so when ids collide the earliest wins: with edit_ver = 5
        // and qa_ver = 5, id 5 returns VER_EDIT. Because every id defaults to 0, an unset entry
        // maps 0 to VER_EDIT.
        when (id) {
            edit_ver -> return VER_EDIT
            qa_ver -> return VER_QA
            prev_ver -> return VER_PREV
            pub_ver -> return VER_PUB
        }

        Log.e(TAG, "did not find ver for id: ${id}")

        // Null is returned only when the id matches none of the four stage fields.
        return null
    }

    override fun fromJSON(jso: JSONObject) {
        try {
            // The shallow pass runs first, and the nested definitions are then built below.
            fromJSONShallow(jso)

            // An absent key leaves the current definition in place rather than clearing it.
            // getJSONObject throws if the value is not an object, and since one try covers all
            // four keys, the definitions after the failing key are skipped.
            if (jso.has(PROP_PUB_VER_DEF)) {
                val jso2: JSONObject =
                    jso.getJSONObject(PROP_PUB_VER_DEF)
                pub_ver_def =
                    DALVEZODataVerDef(
                        jso2
                    )
            }

            if (jso.has(PROP_PREV_VER_DEF)) {
                val jso2: JSONObject =
                    jso.getJSONObject(PROP_PREV_VER_DEF)
                prev_ver_def =
                    DALVEZODataVerDef(
                        jso2
                    )
            }

            if (jso.has(PROP_QA_VER_DEF)) {
                val jso2: JSONObject =
                    jso.getJSONObject(PROP_QA_VER_DEF)
                qa_ver_def =
                    DALVEZODataVerDef(
                        jso2
                    )
            }

            if (jso.has(PROP_EDIT_VER_DEF)) {
                val jso2: JSONObject =
                    jso.getJSONObject(PROP_EDIT_VER_DEF)
                edit_ver_def =
                    DALVEZODataVerDef(
                        jso2
                    )
            }
        } catch(e: Exception) {
            e.printStackTrace()
        }
    }

    override fun toJSON(): JSONObject {
        try {
            val jso = toJSONShallow()
            // Null definitions are omitted, so reading this output back leaves those stages null.
            pub_ver_def?.let { jso.put(PROP_PUB_VER_DEF, it.toJSON() ) }
            prev_ver_def?.let { jso.put(PROP_PREV_VER_DEF, it.toJSON() ) }
            qa_ver_def?.let { jso.put(PROP_QA_VER_DEF, it.toJSON() ) }
            edit_ver_def?.let { jso.put(PROP_EDIT_VER_DEF, it.toJSON() ) }

            return jso
        } catch(e: Exception) {
            e.printStackTrace()
        }

        // Reached only after an exception, and returns an empty object with none of the fields.
        return JSONObject()
    }
}
