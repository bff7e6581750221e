// Stand-in server for tests on this machine: the push part. Device registration returns the
// notifications (stubs/server/data/push.json) that this device has not acknowledged yet; ack marks one
// acknowledged for the device. Registrations and acks are kept in memory for the server's lifetime.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

internal class PushService(data: JsonObject) {

    private val notifications = data.getAsJsonArray("notifications").map { it.asJsonObject }

    /** source_id -> the registration body last sent by that device. */
    val devices = ConcurrentHashMap<String, JsonObject>()

    /** source_id -> ids of the notifications that device acknowledged. */
    val acks = ConcurrentHashMap<String, MutableSet<String>>()

    private fun JsonObject.str(k: String): String? = get(k)?.takeIf { !it.isJsonNull }?.asString

    /**
     * POST pushURL {source_id, lang, name, platform, version, token, client_id} ->
     * {data:[{notification_id, notification_title, notification_body, notification_params, sent, send_at, ack}]}
     */
    fun register(c: Call, tokenClient: String?): Reply {
        val source = c.field("source_id") ?: return Reply.error(400, "source_id required")
        val client = tokenClient ?: c.field("client_id") ?: return Reply.error(400, "client_id required")
        if (c.field("client_id") != null && c.field("client_id") != client)
            return Reply.error(403, "client_id does not match the token")
        if (c.field("platform") == null) return Reply.error(400, "platform required")
        devices[source] = c.json.deepCopy()
        val acked = acks[source] ?: emptySet<String>()
        val lang = c.field("lang")?.substringBefore('-')?.lowercase()
        val pending = notifications
            .filter { it.str("client_id") == client }
            .filter { n -> n.str("lang").let { it == null || it == lang } }
            .filter { it.str("notification_id") !in acked }
        return Reply.ok(JsonObject().apply {
            add("data", JsonArray().also { a ->
                pending.forEach { n ->
                    a.add(JsonObject().apply {
                        listOf("notification_id", "notification_title", "notification_body", "notification_params", "sent", "send_at")
                            .forEach { k -> n.get(k)?.let { add(k, it.deepCopy()) } }
                        addProperty("ack", 0)
                    })
                }
            })
        })
    }

    /** POST ackURL {source_id, notification_id} */
    fun ack(c: Call): Reply {
        val source = c.field("source_id") ?: return Reply.error(400, "source_id required")
        val id = c.field("notification_id") ?: return Reply.error(400, "notification_id required")
        if (notifications.none { it.str("notification_id") == id }) return Reply.notFound("notification $id")
        acks.computeIfAbsent(source) { ConcurrentHashMap.newKeySet() }.add(id)
        return Reply.ok(JsonObject().apply {
            add("data", JsonObject().apply {
                addProperty("source_id", source); addProperty("notification_id", id); addProperty("ack", 1)
            })
        })
    }
}
