package app.selfcare.db

import android.content.ContentValues
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SelfCareDbTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun person(name: String, allergy: String): Long = SelfCareDbHelper(context).writableDatabase.use { db ->
        db.insert("person", null, ContentValues().apply { put("pername", name); put("perallergy", allergy) })
    }

    private fun medication(personId: Long, name: String, dose: String) = SelfCareDbHelper(context).writableDatabase.use { db ->
        db.insert("medication", null, ContentValues().apply {
            put("medperid", personId); put("medname", name); put("meddosage", dose); put("medpharmaph", "555-0100")
        })
    }

    @Test
    fun peopleAndTheirMedicationsAreReadBack() {
        val ann = person("Ann", "penicillin")
        val bob = person("Bob", "none")
        medication(ann, "Ibuprofen", "200 mg")
        medication(bob, "Amoxicillin", "5 ml")
        medication(bob, "Cetirizine", "10 mg")

        assertEquals(listOf("Ann", "Bob"), PersonDb(context).getAllPeople().map { it.name })
        assertEquals("penicillin", PersonDb(context).getAllergiesById(ann))
        val annMeds = MedicationDb(context).findByPersonId(ann)
        assertEquals(listOf("Ibuprofen"), annMeds.map { it.name })
        assertEquals("200 mg", annMeds[0].dosage)
        assertEquals("555-0100", annMeds[0].pharmacy)
        assertEquals(listOf("Amoxicillin", "Cetirizine"), MedicationDb(context).findByPersonId(bob).map { it.name })
        assertTrue(MedicationDb(context).findByPersonId(-1).isEmpty())
    }

    @Test
    fun upgradeKeepsRowsOnlyFromVersion15() {
        val ann = person("Ann", "")
        medication(ann, "Ibuprofen", "200 mg")
        SelfCareDbHelper(context).writableDatabase.use { SelfCareDbHelper(context).onUpgrade(it, 15, 16) }
        assertEquals(1, PersonDb(context).getAllPeople().size)
        SelfCareDbHelper(context).writableDatabase.use { SelfCareDbHelper(context).onUpgrade(it, 14, 16) }
        assertTrue(PersonDb(context).getAllPeople().isEmpty())
        assertTrue(MedicationDb(context).findByPersonId(ann).isEmpty())
    }
}
