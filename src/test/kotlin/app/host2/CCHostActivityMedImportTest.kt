package app.host2

import android.content.ContentValues
import app.selfcare.db.SelfCareDbHelper
import com.pelrolin.myach.AppRun
import com.velvetro.ccframework.renbetor.data.encounter.SCEHealthProfileList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CCHostActivityMedImportTest {
    private fun profiles() = SCEHealthProfileList().apply { load(AppRun.app) }.profiles

    @Test
    fun legacyPeopleWithMedicationsBecomeProfilesOnceAtStart() {
        SelfCareDbHelper(AppRun.app).writableDatabase.use { db ->
            val ann = db.insert("person", null, ContentValues().apply { put("pername", "Ann"); put("perallergy", "penicillin") })
            // Bob has no medications, so he must not become a profile.
            db.insert("person", null, ContentValues().apply { put("pername", "Bob") })
            db.insert("medication", null, ContentValues().apply {
                put("medperid", ann); put("medname", "Ibuprofen"); put("meddosage", "200 mg"); put("medrxnumber", "RX1")
            })
        }
        AppRun.startHost()
        val ann = profiles().single()
        assertEquals(listOf("Ann", "penicillin"), listOf(ann.name, ann.allergies))
        assertEquals(listOf("Ibuprofen", "200 mg", "RX1"), ann.medications.single().let { listOf(it.name, it.dosage, it.rx_number) })
        // This flag is what stops the import running at a later start.
        assertEquals(true, AppRun.prefs().getBoolean("hasRunMedImport", false))

        // A second start must not import Ann again.
        AppRun.startHost()
        assertEquals(1, profiles().size)
    }
}
