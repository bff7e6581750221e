// Stand-in server for tests on this machine: the sign-in part. It issues and checks tokens for the
// clients, organisations and content key pairs listed in stubs/server/data/auth.json.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal class AuthService(private val data: JsonObject) {

    private class Issued(val clientId: String, val orgCode: String?, val expiresAt: Long) {
        fun live() = System.currentTimeMillis() / 1000 < expiresAt
    }

    private val lifetime: Long = data.get("expires_in")?.asLong ?: 3600
    private val authentications = ConcurrentHashMap<String, Issued>()
    private val authorizations = ConcurrentHashMap<String, Issued>()
    private val scapiTokens = ConcurrentHashMap<String, Issued>()

    private fun client(id: String?): JsonObject? = data.getAsJsonArray("clients")
        .map { it.asJsonObject }.firstOrNull { it.get("client_id").asString == id }

    private fun issue(into: MutableMap<String, Issued>, prefix: String, clientId: String, org: String?): String {
        val token = prefix + UUID.randomUUID().toString().replace("-", "")
        into[token] = Issued(clientId, org, System.currentTimeMillis() / 1000 + lifetime)
        return token
    }

    /** POST authenticate/client {grant_type:"client", source_identifier, client_id, app_key_hash} */
    fun authenticateClient(c: Call): Reply {
        if (c.field("grant_type") != "client") return Reply.error(400, "grant_type must be client")
        if (c.field("source_identifier") == null) return Reply.error(400, "source_identifier required")
        val client = client(c.field("client_id")) ?: return Reply.error(401, "unknown client_id")
        val id = client.get("client_id").asString
        val token = issue(authentications, "atn-", id, null)
        return Reply.ok(JsonObject().apply {
            add("authentication", JsonObject().apply {
                addProperty("access_token", token)
                addProperty("expires_in", lifetime)
                add("orgs", client.getAsJsonArray("orgs").deepCopy())
            })
        })
    }

    /** POST authorize {authentication_token, org_code, grant_type:"authorization_code"[, app_key_hash]} */
    fun authorize(c: Call): Reply {
        if (c.field("grant_type") != "authorization_code") return Reply.error(400, "grant_type must be authorization_code")
        val authn = c.field("authentication_token")?.let { authentications[it] }
        if (authn == null || !authn.live()) return Reply.error(401, "invalid or expired authentication_token")
        val client = client(authn.clientId) ?: return Reply.error(401, "unknown client")
        val orgs = client.getAsJsonArray("orgs").map { it.asJsonObject.get("org_code").asString }
        val org = c.field("org_code") ?: return Reply.error(400, "org_code required")
        if (org !in orgs) return Reply.error(403, "org_code $org not granted to this client")
        val token = issue(authorizations, "atz-", authn.clientId, org)
        return Reply.ok(JsonObject().apply {
            add("authorization", JsonObject().apply {
                addProperty("access_token", token)
                addProperty("expires_in", lifetime)
                addProperty("user_id", "client-${authn.clientId}")
                addProperty("org_code", org)
                add("role_list", client.get("role_list")?.deepCopy() ?: JsonArray())
                add("org_privileges", client.get("org_privileges")?.deepCopy() ?: JsonArray())
            })
        })
    }

    /** POST Services.svc//auth {grant_type:"key-pair", public_key, private_key} -> {token, expires} */
    fun scapiToken(c: Call): Reply {
        if (c.field("grant_type") != "key-pair") return Reply.error(400, "grant_type must be key-pair")
        val pub = c.field("public_key")
        val pair = data.getAsJsonArray("key_pairs").map { it.asJsonObject }
            .firstOrNull { it.get("public_key").asString == pub }
        if (pair == null || pair.get("private_key").asString != c.field("private_key"))
            return Reply.error(401, "unknown key pair")
        val token = issue(scapiTokens, "sc-", pub!!, null)
        val expires = scapiTokens.getValue(token).expiresAt
        return Reply.ok(JsonObject().apply {
            addProperty("token", token)
            addProperty("expires", Instant.ofEpochSecond(expires).toString())
        })
    }

    fun isAuthorization(token: String?) = token != null && authorizations[token]?.live() == true

    fun isScapiToken(token: String?) = token != null && scapiTokens[token]?.live() == true

    /** Client id an authorization token was issued to (null when the token is unknown). */
    fun clientOf(token: String?): String? = token?.let { authorizations[it]?.clientId }

    /** True when [publicKey] is one of the content key pairs (image-bin URLs carry it). */
    fun isPublicKey(publicKey: String) =
        data.getAsJsonArray("key_pairs").any { it.asJsonObject.get("public_key").asString == publicKey }
}
