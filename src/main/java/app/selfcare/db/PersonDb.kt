/*
 * Reads people and their allergy text from the person table and defines that table's schema. Every
 * query opens a readable database through this instance's SelfCareDbHelper and closes the helper
 * before returning, so callers get plain values rather than open cursors. The companion creates
 * the table and recreates it on upgrade unless going from version 15 to 16.
 */
package app.selfcare.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * Reads instances of [Person] from the database.
 */
class PersonDb(
    private val context:Context
) {
    private val helper : SelfCareDbHelper = SelfCareDbHelper(context)
    private val idNameColumns = arrayOf("perid","pername")
    private val allergyColumns = arrayOf("perallergy")
    private val notesColumns = arrayOf("pernotes")
    private val allColumns = arrayOf("perid", "pername", "perallergy", "pernotes")

    private var db:SQLiteDatabase? = null

    private fun closeHelper() = helper.close()
    private fun openDatabase() {
        db = helper.readableDatabase
    }

    /**
     * Reads the first column of the first matching row and returns an empty string when there is
     * no cursor or no matching row.
     */
    fun getAllergiesById(id: Long):String {
        var cursor:Cursor? = null
        var result: String? = null
        openDatabase()
        cursor = db?.query("person", allergyColumns, "perid=" + id.toString(),
            null, null, null, null)
        // moveToFirst returns false when no row has that perid, leaving result null.
        if (cursor != null && cursor.moveToFirst()) {
            result = cursor.getString(0)
        }
        cursor?.close()
        closeHelper()
        // A stored null perallergy also ends up as an empty string here.
        return result ?: ""
    }

    /**
     * Reads only perid and pername, so the returned Person objects carry just id and name, in
     * whatever order the unsorted query returns.
     */
    fun getAllPeople() : List<Person> {
        var cursor:Cursor? = null
        val people:MutableList<Person> = ArrayList()
        openDatabase()
        cursor = db?.query("person", idNameColumns, null, null,
            null, null, null)
        if (cursor != null) {
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val p = Person()
                p.id = cursor.getLong(0)
                // pername is declared not null in CREATE_SQL, so getString is expected to return
                // text here.
                p.name = cursor.getString(1)
                people.add(p)
                cursor.moveToNext()
            }
        }
        cursor?.close()
        closeHelper()
        return people
    }

    companion object PersonTable {
        private val CREATE_SQL = "create table person " +
                    "(perid integer primary key autoincrement, " +
                    "pername text not null, " +
                    "perallergy text, " +
                    "pernotes text)"

        fun create(db : SQLiteDatabase) {
            db.execSQL(CREATE_SQL)
        }
        fun upgrade(db : SQLiteDatabase, fromVer: Int, toVer: Int) {
            // Any version pair other than 15 to 16 drops the person table and its rows, then
            // recreates it empty.
            if (!(fromVer == 15 && toVer == 16)) {
                val dropSql = "DROP TABLE IF EXISTS person"
                db.execSQL(dropSql)
                create(db)
            }
        }
    }
}
