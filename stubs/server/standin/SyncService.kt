// Stand-in server for tests on this machine: the DALVEZO content-sync part. getApp returns
// stubs/server/data/sync/app.json; getPartialZip zips, at request time, the cc/<lang>/ tree kept under
// stubs/server/data/sync/<lang>/ for the language whose version id is the requested target (the tree's
// ver.json names the one version it holds; other version ids listed in app.json answer 404).
package standin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal class SyncService(private val dir: File) {

    private fun app(): JsonObject = JsonParser.parseString(File(dir, "app.json").readText()).asJsonObject

    /** GET app/{clientId} -> {data: app.json} */
    fun app(clientId: String): Reply {
        val app = app()
        if (app.get("client_id").asString != clientId) return Reply.notFound("app for client $clientId")
        return Reply.ok(JsonObject().apply { add("data", app) })
    }

    /** GET ver/{targetId}/partial/{verId} -> zip of the target version's cc/<lang>/ tree */
    fun partialZip(targetId: String, verId: String): Reply {
        val target = targetId.toIntOrNull() ?: return Reply.notFound("version $targetId")
        if (verId.toIntOrNull() == null) return Reply.error(400, "verId must be a version id")
        val versionKeys = listOf("pub_ver", "prev_ver", "qa_ver", "edit_ver")
        val language = app().getAsJsonArray("languages").map { it.asJsonObject }.firstOrNull { lang ->
            versionKeys.any { k ->
                lang.get(k)?.asInt == target || lang.getAsJsonObject("${k}_def")?.get("id")?.asInt == target
            }
        } ?: return Reply.notFound("version $targetId")
        val code = language.get("lang").asString
        val tree = File(dir, code)
        if (code.contains("..") || !tree.isDirectory) return Reply.notFound("content for $code")
        // The tree holds one version of the language's content; its ver.json says which.
        val treeVer = File(tree, "ver.json").takeIf { it.isFile }
            ?.let { JsonParser.parseString(it.readText()).asJsonObject.get("id")?.asInt }
        if (treeVer != target) return Reply.notFound("content of version $targetId for $code")
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            tree.walkTopDown().filter { it != tree }.sortedBy { it.path }.forEach { f ->
                val name = f.relativeTo(tree).invariantSeparatorsPath + if (f.isDirectory) "/" else ""
                zip.putNextEntry(ZipEntry(name))
                if (f.isFile) f.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return Reply(200, "application/zip", bytes.toByteArray())
    }
}
