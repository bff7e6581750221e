// Stand-in server for tests on this machine: it replaces the app's remote services (sign-in, content,
// doctor directory, push, content sync) with one small HTTP (and HTTPS) server on 127.0.0.1, started
// in-process by tests. It is not part of the app and talks to nothing outside this machine.
package standin

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * The stand-in servers. `val servers = StandInServers.start()` serves every endpoint on an ephemeral
 * port of 127.0.0.1 over plain HTTP ([baseUrl]) and, unless `https = false`, also over HTTPS
 * ([httpsBaseUrl], a self-signed certificate for 127.0.0.1 made with the JDK's keytool at start).
 * Data files are read from [dataDir] (default `stubs/server/data`, relative to the project root,
 * which is the working directory under surefire). Call [stop] (or use `use {}`) when done.
 */
class StandInServers private constructor(
    val dataDir: File,
    private val push: PushService,
    private val http: HttpServer,
    private val https: HttpsServer?,
    private val clientSsl: SSLContext?,
    val trustManager: X509TrustManager?,
    private val pool: ExecutorService,
) : AutoCloseable {

    /** e.g. `http://127.0.0.1:41234/` (ends with "/", as the app's env files require). */
    val baseUrl: String = "http://127.0.0.1:${http.address.port}/"

    /** e.g. `https://127.0.0.1:41235/`, or null when started with `https = false`. */
    val httpsBaseUrl: String? = https?.let { "https://127.0.0.1:${it.address.port}/" }

    /** SSLContext that trusts the stand-in's certificate (for clients the test builds itself). */
    val sslContext: SSLContext? get() = clientSsl

    /**
     * Contents for the app's `config/ac_env.json`: sign-in, DALVEZO sync and SCAPI2 content on
     * [baseUrl]; push sign-in, registration and acknowledgement under it.
     */
    fun acEnvJson(): String = gson.toJson(JsonObject().apply {
        addProperty("authServerBase", baseUrl)
        addProperty("apiServerBase", baseUrl)
        addProperty("scapi2Url", baseUrl)
        add("additional", JsonObject().apply {
            add("firebase", JsonObject().apply {
                addProperty("pushAtcUrl", baseUrl)
                addProperty("authURL", baseUrl + "authorize")
                addProperty("pushURL", baseUrl + "push/register")
                addProperty("ackURL", baseUrl + "push/ack")
            })
        })
    })

    /**
     * Contents for the app's `config/cf_env.json` (doctor directory). The directory client
     * (app.notification.HttpClient) only speaks HTTPS, so this points at [httpsBaseUrl]; call
     * [installHttpsTrust] so HttpsURLConnection accepts the stand-in's certificate.
     */
    fun cfEnvJson(acGroup: String = "main"): String = gson.toJson(JsonObject().apply {
        val base = httpsBaseUrl ?: baseUrl
        addProperty("authServerBase", base)
        addProperty("apiServerBase", base)
        add("additional", JsonObject().apply { addProperty("ac_group", acGroup) })
    })

    /** Makes HttpsURLConnection (and SSLContext.getDefault) trust the stand-in's certificate. */
    fun installHttpsTrust() {
        val ctx = clientSsl ?: return
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.socketFactory)
        SSLContext.setDefault(ctx)
    }

    /** Ids of the notifications the device [sourceId] has acknowledged (push/ack). */
    fun acknowledgedBy(sourceId: String): Set<String> = push.acks[sourceId]?.toSet() ?: emptySet()

    /** The last registration body (JSON text) the device [sourceId] posted to push/register, or null. */
    fun registrationOf(sourceId: String): String? = push.devices[sourceId]?.let { gson.toJson(it) }

    fun stop() {
        http.stop(0)
        https?.stop(0)
        pool.shutdownNow()
    }

    override fun close() = stop()

    companion object {
        val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

        /**
         * Starts the servers. With `requireTokens = false` the content, directory, push and sync
         * endpoints do not check the bearer token (the app's SCAPI2 token URL is hard-coded to a
         * remote host, so a test that cannot redirect it may need this).
         */
        @JvmStatic
        @JvmOverloads
        fun start(
            dataDir: File = File("stubs/server/data"),
            https: Boolean = true,
            requireTokens: Boolean = true,
        ): StandInServers {
            require(dataDir.isDirectory) { "stand-in data folder not found: ${dataDir.absolutePath}" }
            val auth = AuthService(Data.readObject(dataDir, "auth.json"))
            val push = PushService(Data.readObject(dataDir, "push.json"))
            val router = Router(
                auth, requireTokens,
                ContentService(dataDir),
                DirectoryService(Data.readObject(dataDir, "directory.json"), File(dataDir, "img")),
                push,
                SyncService(File(dataDir, "sync")),
            )
            val loopback = InetSocketAddress("127.0.0.1", 0)
            // Requests are handled on daemon threads, so the app's parallel calls do not queue.
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "standin-server").apply { isDaemon = true } }
            val http = HttpServer.create(loopback, 0)
            http.executor = pool
            http.createContext("/") { ex -> router.handle(ex) }
            http.start()
            var httpsServer: HttpsServer? = null
            var clientCtx: SSLContext? = null
            var tm: X509TrustManager? = null
            if (https) {
                val (serverCtx, cert) = selfSignedContext()
                httpsServer = HttpsServer.create(loopback, 0)
                httpsServer.httpsConfigurator = HttpsConfigurator(serverCtx)
                httpsServer.executor = pool
                httpsServer.createContext("/") { ex -> router.handle(ex) }
                httpsServer.start()
                val trustStore = KeyStore.getInstance(KeyStore.getDefaultType())
                trustStore.load(null, null)
                trustStore.setCertificateEntry("standin", cert)
                val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                tmf.init(trustStore)
                tm = tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
                clientCtx = SSLContext.getInstance("TLS")
                clientCtx.init(null, arrayOf(tm), null)
            }
            return StandInServers(dataDir, push, http, httpsServer, clientCtx, tm, pool)
        }

        // A key pair and self-signed certificate for 127.0.0.1, made by the JDK's keytool in a temp
        // folder (the JDK has no public API to make a certificate).
        private fun selfSignedContext(): Pair<SSLContext, X509Certificate> {
            val dir = Files.createTempDirectory("standin-tls").toFile()
            val store = File(dir, "standin.p12")
            val pass = "standin"
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val proc = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1",
                "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.path, "-storepass", pass, "-keypass", pass,
            ).redirectErrorStream(true).start()
            val out = proc.inputStream.bufferedReader().readText()
            check(proc.waitFor() == 0) { "keytool failed: $out" }
            val ks = KeyStore.getInstance("PKCS12")
            store.inputStream().use { ks.load(it, pass.toCharArray()) }
            dir.deleteRecursively()
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(ks, pass.toCharArray())
            val ctx = SSLContext.getInstance("TLS")
            ctx.init(kmf.keyManagers, null, null)
            return ctx to (ks.getCertificate("standin") as X509Certificate)
        }
    }
}

/** Reads the JSON data files. */
internal object Data {
    fun readObject(dir: File, name: String): JsonObject =
        JsonParser.parseString(File(dir, name).readText()).asJsonObject
}

/** One request: method, path segments, query parameters, headers and JSON body. */
internal class Call(val ex: HttpExchange) {
    val method: String = ex.requestMethod.uppercase()

    /** Path segments with empty ones dropped (so "Services.svc//auth" and "firstaidtable/" match). */
    val segs: List<String> = (ex.requestURI.rawPath ?: "").split('/').filter { it.isNotEmpty() }
        .map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }

    val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .associate { kv ->
            val i = kv.indexOf('=')
            val k = if (i < 0) kv else kv.substring(0, i)
            val v = if (i < 0) "" else kv.substring(i + 1)
            // '+' is a space here: the app's HttpClient turns spaces into '+'.
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }

    /** Value of a non-blank query parameter, else null. */
    fun param(name: String): String? = query[name]?.trim()?.takeIf { it.isNotEmpty() }

    /** The bearer token of the Authorization header, or null. */
    val bearer: String? = ex.requestHeaders.getFirst("Authorization")?.trim()
        ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()

    /** The request body as a JSON object (empty object when absent or not an object). */
    val json: JsonObject by lazy {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        try {
            JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        } catch (e: Exception) {
            JsonObject()
        }
    }

    /** String value of a body field; JSON null, the text "null" and blanks count as absent. */
    fun field(name: String): String? {
        val e = json.get(name) ?: return null
        if (e.isJsonNull) return null
        val s = if (e.isJsonPrimitive) e.asString else e.toString()
        return s.trim().takeIf { it.isNotEmpty() && it != "null" }
    }

    /** scheme://host:port/ of this request, to make absolute URLs for returned records. */
    val origin: String
        get() {
            val scheme = if (ex is com.sun.net.httpserver.HttpsExchange) "https" else "http"
            val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}"
            return "$scheme://$host/"
        }
}

/** What a handler answers: a status and a JSON or byte body. */
internal class Reply(val code: Int, val type: String, val bytes: ByteArray) {
    companion object {
        fun json(code: Int, body: JsonElement) =
            Reply(code, "application/json; charset=utf-8", StandInServers.gson.toJson(body).toByteArray())

        fun ok(body: JsonElement) = json(200, body)

        fun error(code: Int, message: String) =
            json(code, JsonObject().apply { addProperty("error", message); addProperty("status", code) })

        fun notFound(what: String) = error(404, "not found: $what")
    }
}

/** Dispatches requests to the services by path. */
internal class Router(
    private val auth: AuthService,
    private val requireTokens: Boolean,
    private val content: ContentService,
    private val directory: DirectoryService,
    private val push: PushService,
    private val sync: SyncService,
) {
    fun handle(ex: HttpExchange) {
        val reply = try {
            route(Call(ex))
        } catch (e: Exception) {
            Reply.error(500, e.toString())
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        if (reply.bytes.isNotEmpty()) ex.responseBody.use { it.write(reply.bytes) }
        ex.close()
    }

    private fun route(c: Call): Reply {
        val s = c.segs
        // Sign-in (any prefix, so pushAtcUrl/authURL may point at a sub-path)
        if (s.size >= 2 && s[s.size - 2] == "authenticate" && s.last() == "client")
            return onlyPost(c) { auth.authenticateClient(c) }
        if (s.isNotEmpty() && s.last() == "authorize") return onlyPost(c) { auth.authorize(c) }
        // SCAPI2 token: POST Services.svc//auth
        if (s == listOf("Services.svc", "auth")) return onlyPost(c) { auth.scapiToken(c) }

        // Contact / facility photos (fetched by plain URL, no token)
        if (s.size == 2 && s[0] == "img") return onlyGet(c) { directory.image(s[1]) }

        // SCAPI2 content
        if (s.size in 5..6 && s[0] == "Services.svc" && s[1] == "json" && s[2] == "1.2")
            return onlyGet(c) { scapi(c) { content.json(s[3], s[4], s.getOrNull(5)) } }
        if (s.size == 4 && s[0] == "image-bin")
            return onlyGet(c) { scapi(c) { content.imageBin(s[1], s[2], s[3], auth) } }
        if (s.size == 4 && s[0] == "ver" && s[3] == "body-areas")
            return onlyGet(c) { scapi(c) { content.json(s[2], "bodyarea1", null) } }

        // Doctor / facility directory
        when {
            s == listOf("contacts") -> return onlyGet(c) { authorized(c) { directory.contacts(c) } }
            s == listOf("facilities") -> return onlyGet(c) { authorized(c) { directory.facilities(c) } }
            s == listOf("facility", "city-list") -> return onlyGet(c) { authorized(c) { directory.cityList(c) } }
            s == listOf("contact", "insurance-list") -> return onlyGet(c) { authorized(c) { directory.insuranceList(c) } }
            s == listOf("contact", "specialty-list") -> return onlyGet(c) { authorized(c) { directory.specialtyList(c) } }
            s.size == 2 && s[0] == "contact" -> return onlyGet(c) { authorized(c) { directory.contact(c, s[1]) } }
            s.size == 2 && s[0] == "facility" -> return onlyGet(c) { authorized(c) { directory.facility(c, s[1]) } }
        }

        // Push
        if (s == listOf("push", "register")) return onlyPost(c) { authorized(c) { push.register(c, auth.clientOf(c.bearer)) } }
        if (s == listOf("push", "ack")) return onlyPost(c) { authorized(c) { push.ack(c) } }

        // DALVEZO content sync
        if (s.size == 2 && s[0] == "app") return onlyGet(c) { authorized(c) { sync.app(s[1]) } }
        if (s.size == 4 && s[0] == "ver" && s[2] == "partial") return onlyGet(c) { authorized(c) { sync.partialZip(s[1], s[3]) } }

        return Reply.notFound("/" + s.joinToString("/"))
    }

    private fun onlyGet(c: Call, f: () -> Reply) =
        if (c.method == "GET") f() else Reply.error(405, "use GET")

    private fun onlyPost(c: Call, f: () -> Reply) =
        if (c.method == "POST") f() else Reply.error(405, "use POST")

    private fun authorized(c: Call, f: () -> Reply) =
        if (!requireTokens || auth.isAuthorization(c.bearer)) f() else Reply.error(401, "missing or expired authorization token")

    private fun scapi(c: Call, f: () -> Reply) =
        if (!requireTokens || auth.isScapiToken(c.bearer)) f() else Reply.error(401, "missing or expired content token")
}
