// Stand-in server for tests on this machine: the doctor / facility directory part. Records live in
// stubs/server/data/directory.json; lists are filtered by the query parameters (ac_group, search,
// allSpecialty, insurance, city, type, zip or lat/lon within radius_miles) and paged by page/limit.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal class DirectoryService(private val data: JsonObject, private val imgDir: File) {

    private val contacts = data.getAsJsonArray("contacts").map { it.asJsonObject }
    private val facilities = data.getAsJsonArray("facilities").map { it.asJsonObject }
    private val insurances = data.getAsJsonArray("insurances").map { it.asJsonObject }
    private val specialties = data.getAsJsonArray("specialties").map { it.asJsonObject }
    private val radius = data.get("radius_miles").asDouble

    private fun JsonObject.str(k: String): String? = get(k)?.takeIf { !it.isJsonNull }?.asString
    private fun JsonObject.longs(k: String): List<Long> = getAsJsonArray(k)?.map { it.asLong } ?: emptyList()
    private fun JsonObject.strs(k: String): List<String> = getAsJsonArray(k)?.map { it.asString } ?: emptyList()

    private fun offices(contact: JsonObject) = contact.longs("office_ids").mapNotNull { id ->
        facilities.firstOrNull { it.get("id").asLong == id }
    }

    private fun inGroup(c: Call, rec: JsonObject) = c.param("ac_group")?.let { rec.str("ac_group") == it } ?: true

    /** Where distances are measured from: lat/lon, else a known zip; null when neither is given. */
    private class Origin(val lat: Double?, val lon: Double?, val zip: String?)

    private fun origin(c: Call): Origin? {
        val lat = c.param("lat")
        val lon = c.param("lon")
        if (lat != null && lon != null) {
            val la = lat.toDoubleOrNull() ?: throw BadRequest("lat is not a number")
            val lo = lon.toDoubleOrNull() ?: throw BadRequest("lon is not a number")
            return Origin(la, lo, null)
        }
        val zip = c.param("zip") ?: return null
        val at = data.getAsJsonObject("zips").getAsJsonArray(zip)
        return if (at != null) Origin(at[0].asDouble, at[1].asDouble, null) else Origin(null, null, zip)
    }

    /** Miles from the origin to a facility, or null when it has no coordinates. */
    private fun miles(o: Origin, f: JsonObject): Double? {
        val lat = f.str("latitude")?.toDoubleOrNull() ?: return null
        val lon = f.str("longitude")?.toDoubleOrNull() ?: return null
        val r = Math.toRadians(1.0)
        val h = sin((lat - o.lat!!) * r / 2).pow(2) + cos(o.lat * r) * cos(lat * r) * sin((lon - o.lon!!) * r / 2).pow(2)
        return 2 * 3958.8 * asin(sqrt(h))
    }

    /** Distance of a place (its own coordinates or its nearest office) or null when out of reach. */
    private fun reach(o: Origin, places: List<JsonObject>): Double? {
        if (o.zip != null) return if (places.any { it.str("zip") == o.zip }) 0.0 else null
        return places.mapNotNull { miles(o, it) }.filter { it <= radius }.minOrNull()
    }

    private fun withImage(c: Call, rec: JsonObject) {
        val url = rec.str("image_url") ?: return
        if (!url.contains("://")) rec.addProperty("image_url", c.origin + url)
    }

    private fun withDistance(rec: JsonObject, d: Double?) {
        if (d == null) return
        rec.addProperty("distance", String.format(Locale.US, "%.1f", d))
        rec.addProperty("distance_val", d)
    }

    private fun facilityJson(c: Call, f: JsonObject, d: Double? = null) = f.deepCopy().also {
        withImage(c, it)
        withDistance(it, d)
    }

    private fun contactJson(c: Call, rec: JsonObject, o: Origin?, d: Double? = null): JsonObject {
        val out = rec.deepCopy()
        out.remove("specialty_codes"); out.remove("insurance_ids"); out.remove("office_ids")
        out.add("specialties", JsonArray().also { a ->
            rec.strs("specialty_codes").forEach { code ->
                val s = specialties.firstOrNull { it.str("code") == code } ?: return@forEach
                // The app's CFCode reads the description from the key spelled "desription".
                a.add(JsonObject().apply {
                    addProperty("code", code); add("description", s.get("description")); add("desription", s.get("description"))
                })
            }
        })
        out.add("insurance_defs", JsonArray().also { a ->
            rec.longs("insurance_ids").forEach { id -> insurances.firstOrNull { it.get("id").asLong == id }?.let { a.add(it.deepCopy()) } }
        })
        out.add("office_defs", JsonArray().also { a ->
            offices(rec).forEach { f -> a.add(facilityJson(c, f, o?.takeIf { it.lat != null }?.let { miles(it, f) })) }
        })
        withImage(c, out)
        withDistance(out, d)
        return out
    }

    /** {data, count, page, limit}: pages start at 1 (the app sends no page for the first one). */
    private fun page(c: Call, rows: List<JsonObject>): Reply {
        val limit = (c.param("limit") ?: "25").toIntOrNull()?.takeIf { it in 1..100 } ?: throw BadRequest("limit must be 1..100")
        val page = (c.param("page") ?: "1").toIntOrNull()?.takeIf { it >= 1 } ?: throw BadRequest("page must be >= 1")
        val from = ((page - 1) * limit).coerceAtMost(rows.size)
        return Reply.ok(JsonObject().apply {
            add("data", JsonArray().also { a -> rows.subList(from, (from + limit).coerceAtMost(rows.size)).forEach(a::add) })
            addProperty("count", rows.size)
            addProperty("page", page)
            addProperty("limit", limit)
        })
    }

    private fun guarded(f: () -> Reply): Reply = try {
        f()
    } catch (e: BadRequest) {
        Reply.error(400, e.message ?: "bad request")
    }

    /** GET contacts?ac_group&limit[&page][&lat&lon][&zip][&search][&allSpecialty][&city][&insurance] */
    fun contacts(c: Call): Reply = guarded {
        val o = origin(c)
        val search = c.param("search")?.lowercase()
        val specialty = c.param("allSpecialty")
        val city = c.param("city")
        val insurance = c.param("insurance")?.let { it.toLongOrNull() ?: throw BadRequest("insurance must be an id") }
        val hits = contacts.filter { inGroup(c, it) }
            .filter { rec ->
                search == null || listOf("first_name", "last_name", "title", "professional_title")
                    .mapNotNull { rec.str(it)?.lowercase() }.any { it.contains(search) } ||
                    "${rec.str("first_name")} ${rec.str("last_name")}".lowercase().contains(search)
            }
            .filter { rec -> specialty == null || rec.strs("specialty_codes").any { it.equals(specialty, true) } }
            .filter { rec -> insurance == null || insurance in rec.longs("insurance_ids") }
            .filter { rec -> city == null || offices(rec).any { it.str("city").equals(city, true) } }
            .map { rec -> rec to o?.let { reach(it, offices(rec)) } }
            .filter { (_, d) -> o == null || d != null }
            .sortedWith(compareBy({ it.second ?: 0.0 }, { it.first.str("last_name") }, { it.first.str("first_name") }))
            .map { (rec, d) -> contactJson(c, rec, o, d?.takeIf { o?.lat != null }) }
        page(c, hits)
    }

    /** GET facilities?ac_group&limit[&page][&lat&lon][&zip][&city][&type] */
    fun facilities(c: Call): Reply = guarded {
        val o = origin(c)
        val city = c.param("city")
        val type = c.param("type")
        val hits = facilities.filter { inGroup(c, it) }
            .filter { city == null || it.str("city").equals(city, true) }
            .filter { type == null || it.str("type").equals(type, true) }
            .map { it to o?.let { or -> reach(or, listOf(it)) } }
            .filter { (_, d) -> o == null || d != null }
            .sortedWith(compareBy({ it.second ?: 0.0 }, { it.first.str("title") }))
            .map { (f, d) -> facilityJson(c, f, d?.takeIf { o?.lat != null }) }
        page(c, hits)
    }

    fun contact(c: Call, id: String): Reply {
        val rec = contacts.firstOrNull { it.get("id").asString == id } ?: return Reply.notFound("contact $id")
        return Reply.ok(JsonObject().apply { add("data", contactJson(c, rec, null)) })
    }

    fun facility(c: Call, id: String): Reply {
        val f = facilities.firstOrNull { it.get("id").asString == id } ?: return Reply.notFound("facility $id")
        return Reply.ok(JsonObject().apply { add("data", facilityJson(c, f)) })
    }

    private fun dataOf(items: List<Any>) = Reply.ok(JsonObject().apply {
        add("data", JsonArray().also { a ->
            items.forEach { if (it is String) a.add(it) else a.add((it as JsonObject).deepCopy()) }
        })
    })

    /** GET facility/city-list?ac_group: the cities of the group's facilities. */
    fun cityList(c: Call): Reply =
        dataOf(facilities.filter { inGroup(c, it) }.mapNotNull { it.str("city")?.takeIf(String::isNotBlank) }.distinct().sorted())

    /** GET contact/insurance-list?ac_group: the insurances the group's doctors take. */
    fun insuranceList(c: Call): Reply {
        val ids = contacts.filter { inGroup(c, it) }.flatMap { it.longs("insurance_ids") }.toSet()
        return dataOf(insurances.filter { it.get("id").asLong in ids }.sortedBy { it.str("name") })
    }

    /** GET contact/specialty-list?ac_group: the specialties of the group's doctors ({code, description}). */
    fun specialtyList(c: Call): Reply {
        val codes = contacts.filter { inGroup(c, it) }.flatMap { it.strs("specialty_codes") }.toSet()
        return dataOf(specialties.filter { it.str("code") in codes }.sortedBy { it.str("description") })
    }

    /** GET img/{file}: a contact or facility photo named by an image_url. */
    fun image(name: String): Reply {
        val f = File(imgDir, name)
        if (name.contains("..") || name.contains('/') || !f.isFile) return Reply.notFound("image $name")
        return Reply(200, if (name.endsWith(".png", true)) "image/png" else "application/octet-stream", f.readBytes())
    }

    private class BadRequest(message: String) : Exception(message)
}
