package app.symptoms

import app.adapter.ListItem
import com.velvetro.ccframework.renbetor.data.content.SCTitle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SymptomSearcherTest {
    private fun row(id: Int, title: String, areas: String, keywords: String) =
        ListItem(title, id, SCTitle(JSONObject("""{"id":"$id","title":"$title","bodyareas":[$areas],"keywords":[$keywords]}""")))

    private val rows = listOf(
        row(1, "Headache", "\"head\"", ""),
        row(2, "Head Injury", "\"head\"", ""),
        row(3, "Fever", "\"whole body\"", "\"hot\",\"temperature\""),
    )

    private fun search(q: String) = mutableListOf<ListItem>().also { SymptomSearcher().search(q, rows, it) }.map { it.title }

    @Test
    fun ranksTitleThenBodyAreaAndKeywordMatchesAndDropsShortQueries() {
        assertEquals(listOf("Head Injury", "Headache"), search("head injury"))
        assertEquals(listOf("Fever"), search("temp"))
        assertEquals(listOf("Head Injury", "Headache"), search("the head"))
        assertEquals(emptyList<String>(), search("he"))
    }
}
