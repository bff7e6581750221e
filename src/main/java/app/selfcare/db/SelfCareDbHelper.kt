/*
 * Opens selfcare.db at version 16 and hands schema work to the table companions: onCreate builds
 * person then medication, and onUpgrade passes the version pair to both.
 */
package app.selfcare.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class SelfCareDbHelper(
    context: Context
) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        PersonDb.create(db)
        MedicationDb.create(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVer: Int, newVer: Int) {
        PersonDb.upgrade(db, oldVer, newVer)
        MedicationDb.upgrade(db, oldVer, newVer)
    }

    companion object Factory {
        const val DATABASE_NAME = "selfcare.db"
        const val DATABASE_VERSION = 16
    }
}
