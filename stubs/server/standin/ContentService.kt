// Stand-in server for tests on this machine: the SCAPI2 content part (symptom topics, body areas,
// categories, first aid, dosage, parent advice, special topics, supplemental tables, images). Content
// is looked up by language, age group and id in stubs/server/data/content/<lang>.json; tables are
// built from the full records at request time.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.ConcurrentHashMap

internal class ContentService(private val dataDir: File) {

    private val cache = ConcurrentHashMap<String, JsonObject>()

    /** The content of one language, or null when there is none. */
    private fun lang(lang: String): JsonObject? {
        if (!lang.matches(Regex("[A-Za-z]{2,3}([-_][A-Za-z0-9]{2,4})*"))) return null
        val f = File(dataDir, "content/$lang.json")
        if (!f.isFile) return null
        return cache.getOrPut(lang) { JsonParser.parseString(f.readText()).asJsonObject }
    }

    private fun JsonObject.list(name: String): List<JsonObject> =
        getAsJsonArray(name)?.map { it.asJsonObject } ?: emptyList()

    private fun JsonObject.str(name: String): String? =
        get(name)?.takeIf { !it.isJsonNull }?.asString

    private fun byId(records: List<JsonObject>, id: String?) = records.firstOrNull { it.str("id") == id }

    private fun pick(src: JsonObject, vararg keys: String) = JsonObject().also { o ->
        keys.forEach { k -> src.get(k)?.let { o.add(k, it.deepCopy()) } }
    }

    private fun titles(items: List<JsonElement>) =
        JsonObject().apply { add("titles", JsonArray().also { a -> items.forEach(a::add) }) }

    /** "peds" or "adult" for an age-group path segment, null when unknown. */
    private fun ageGroup(g: String?): String? = when (g?.lowercase()) {
        "peds", "ped", "pediatric" -> "peds"
        "adult", "adults" -> "adult"
        else -> null
    }

    /** GET Services.svc/json/1.2/{lang}/{kind}[/{arg}] */
    fun json(langCode: String, kind: String, arg: String?): Reply {
        val c = lang(langCode) ?: return Reply.notFound("language $langCode")
        return when (kind) {
            "topictable" -> {
                val g = ageGroup(arg) ?: return Reply.notFound("age group $arg")
                val rows = c.list("topics").filter { it.get("pediatric").asBoolean == (g == "peds") }
                    .map {
                        pick(it, "id", "title", "pediatric", "gender", "specialtopic", "bodyareas", "keywords",
                            "minAgeInDays", "maxAgeInDays", "active")
                    }
                Reply.ok(titles(rows))
            }
            "topic" -> byId(c.list("topics"), arg)
                ?.let { Reply.ok(JsonObject().apply { add("topic", it.deepCopy()) }) }
                ?: Reply.notFound("topic $arg")
            "bodyarea1" -> if (arg != null) Reply.notFound("bodyarea1/$arg")
                else Reply.ok(JsonObject().apply { add("bodyareas", c.getAsJsonArray("bodyareas").deepCopy()) })
            "category1" -> if (arg != null) Reply.notFound("category1/$arg")
                else Reply.ok(c.getAsJsonArray("categories").deepCopy())
            "dosagetable" -> {
                val g = ageGroup(arg) ?: return Reply.notFound("age group $arg")
                Reply.ok(titles(c.list("dosages").filter { it.str("age") == g }.map { it.deepCopy() }))
            }
            "dosage" -> byId(c.list("dosages"), arg)?.let { Reply.ok(it.deepCopy()) } ?: Reply.notFound("dosage $arg")
            "specialtopic" -> byId(c.list("specialtopics"), arg)
                ?.let { Reply.ok(JsonObject().apply { add("specialtopic", pick(it, "id", "title", "author", "text", "copyright")) }) }
                ?: Reply.notFound("specialtopic $arg")
            "supplementaltable" -> {
                val g = ageGroup(arg) ?: return Reply.notFound("age group $arg")
                // A supplemental entry is a special topic listed for an age group ("supplemental": peds|adult|both).
                val rows = c.list("specialtopics").filter { it.str("supplemental") == g || it.str("supplemental") == "both" }
                    .map { JsonObject().apply { add("id", it.get("id")); add("title", it.get("title")); addProperty("age", g) } }
                Reply.ok(titles(rows))
            }
            "image" -> byId(c.list("images"), arg)
                ?.let { Reply.ok(JsonObject().apply { add("image", pick(it, "id", "title", "thumbref", "imageref", "text", "source", "copyright")) }) }
                ?: Reply.notFound("image $arg")
            "firstaidtable" -> if (arg != null) Reply.notFound("firstaidtable/$arg") else {
                // First-aid entries are the images marked "firstaid" (the app opens them with image/{id}).
                val rows = c.list("images").filter { it.get("firstaid")?.asBoolean == true }
                    .map { pick(it, "id", "title", "thumbref", "lifethreatening", "keywords") }
                Reply.ok(titles(rows))
            }
            "parentadvicetable" -> if (arg != null) Reply.notFound("parentadvicetable/$arg")
                else Reply.ok(titles(c.list("parentadvice").map { pick(it, "id", "title", "category", "system", "keywords") }))
            "parentadvice" -> byId(c.list("parentadvice"), arg)
                ?.let { Reply.ok(pick(it, "id", "title", "category", "system", "text", "copyright")) }
                ?: Reply.notFound("parentadvice $arg")
            else -> Reply.notFound("content kind $kind")
        }
    }

    /** GET image-bin/{publicKey}/{lang}/{fileName}: the bytes of an image the language lists. */
    fun imageBin(publicKey: String, langCode: String, fileName: String, auth: AuthService): Reply {
        if (!auth.isPublicKey(publicKey)) return Reply.notFound("key $publicKey")
        val c = lang(langCode) ?: return Reply.notFound("language $langCode")
        val listed = c.list("images").any { it.str("imageref") == fileName || it.str("thumbref") == fileName }
        val f = File(dataDir, "img/$fileName")
        if (!listed || !f.isFile) return Reply.notFound("image file $fileName")
        return Reply(200, if (fileName.endsWith(".png", true)) "image/png" else "application/octet-stream", f.readBytes())
    }
}
