package app.renbetor.encounter

import com.pelrolin.myach.AppRun
import com.pelrolin.myach.HostActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TriageMatcherTest {
    private fun pick(host: HostActivity, level: Int, urgent: Boolean = false, firstAidId: String = ""): List<String?> {
        val encounter = SymptomEncounter(host).apply {
            ageGroup = SymptomEncounter.AgeGroup.ADULT
            selectSymptom(Symptom().apply { id = "q"; age = level; emergency = urgent; category = firstAidId; name = "N" })
        }
        return TriageMatcher(host.getDalveZo()!!.triageOptions!!.toMutableList()).buildElements(encounter, host).map { it.type }
    }

    @Test
    fun picksTheOptionsOfTheReachedLevelByPlatformUrgencyFirstAidAndContact() {
        val host = AppRun.startHost()
        assertEquals(listOf("call911", "callPoisonControl"), pick(host, 100))
        assertEquals(listOf("call911", "callPoisonControl", "showFirstAid"), pick(host, 100, firstAidId = "501"))
        // urgent care needs an urgent question, and the selected-contact option a selected contact
        assertEquals(listOf("callDoctor", "callDentist", "showMiteRen"), pick(host, 20, urgent = true))
        // the ios-only option is left out
        assertEquals(listOf("callDoctor", "showMiteRen"), pick(host, 10))
        assertEquals(emptyList<String>(), pick(host, 5))
    }
}
