/*
 * Loads a person's medications from the medication table and defines that table's schema. Each
 * lookup opens a readable database through this instance's SelfCareDbHelper, maps rows by column
 * position in allColumns, then closes the helper, so no connection is held between calls. The
 * companion creates the table and, on upgrade, drops and recreates it for every version step
 * except 15 to 16.
 */
package app.selfcare.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * Reads instances of [Medication] from the database.
 */
class MedicationDb(
    context: Context
) {
    private val helper: SelfCareDbHelper = SelfCareDbHelper(context)
    private val summaryColumns = arrayOf("medid", "medname")
    /**
     * The order here fixes the cursor indexes read in findByPersonId, so index 0 is medid and
     * index 8 is mednotes; reordering requires changing both.
     */
    private val allColumns = arrayOf("medid", "medperid", "medname", "meddosage",
        "medstrength", "medfrequency", "medrxnumber", "medpharmaph", "mednotes")

    private var db: SQLiteDatabase? = null

    private fun closeHelper() = helper.close()
    private fun openDatabase() {
        db = helper.readableDatabase
    }

    /**
     * A perId of -1, the Medication.personId default, skips the query and yields an empty list.
     */
    fun findByPersonId(perId:Long) : List<Medication> {
        val medications: MutableList<Medication> = ArrayList()
        val cursor: Cursor?
        openDatabase()
        if (perId != -1L) {
            // The selection is built from the Long, so perId 7 gives medperid=7 with no selection
            // arguments.
            cursor = db?.query("medication", allColumns, "medperid=" + perId.toString(),
                null, null, null, null)

            if (cursor != null) {
                // On an empty result moveToFirst leaves the cursor after the last row, so the loop
                // body never runs.
                cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    val med = Medication()
                    med.id = cursor.getLong(0)
                    med.personId = cursor.getLong(1)
                    med.name = cursor.getString(2)
                    med.dosage = cursor.getString(3)
                    med.strength = cursor.getString(4)
                    med.frequency = cursor.getString(5)
                    med.rxNumber = cursor.getString(6)
                    med.pharmacy = cursor.getString(7)
                    med.notes = cursor.getString(8)
                    medications.add(med)
                    cursor.moveToNext()
                }
            }
            // Closing the cursor before the helper releases it while the database it reads from is
            // still open.
            cursor?.close()
        }
        closeHelper()
        return medications
    }

    companion object MedicationTable {
        private val CREATE_SQL = "create table medication (" +
                " medid integer primary key autoincrement," +
                " medperid integer not null," +
                " medname text not null," +
                " meddosage text," +
                " medstrength text," +
                " medfrequency text," +
                " medrxnumber text," +
                " medpharmaph text," +
                " mednotes text" +
                " )"

        fun create(db: SQLiteDatabase) {
            db.execSQL(CREATE_SQL)
        }

        fun upgrade(db: SQLiteDatabase, oldVer: Int, newVer: Int) {
            // Only the 15-to-16 step keeps existing rows; any other version pair drops the table
            // with all its data and recreates it empty.
            if (!(oldVer == 15 && newVer == 16)) {
                db.execSQL("DROP TABLE IF EXISTS medication")
                create(db)
            }
        }
    }
}
