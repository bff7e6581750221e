/*
 * Reads and writes app data files addressed by a directory, a file name and a language code, where
 * "NOLANG" means no language folder. buildDirectory and localizedPath turn those parts into one
 * relative path. loadBytes looks for that path under the app's files directory first, then in the
 * bundled assets, and retries without the language when neither place has a localized copy. The
 * JSON and text loaders decode its bytes as UTF-8, and the write methods store bytes under the
 * files directory at the same relative path, so a written file later shadows the asset of the same
 * name.
 */
package app.util

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset

object AssetUtil {
    /**
     * Existence is tested by listing the directory and matching entry names exactly; a listing
     * error is printed and counts as not found. For example, directory "data" with name
     * "img/a.png" lists "data/img" and looks for "a.png".
     */
    private fun assetExists(am: AssetManager, fullDirectory: String, fileName: String): Boolean {
        var dir = fullDirectory; var file = fileName
        // A sub-path in the file name moves into the listed directory
        val pos = file.indexOf("/")
        if (pos > -1) {
            dir = dir.plus(File.separator).plus(file.substring(0, pos))
            file = file.substring(pos + 1)
        }
        try {
            am.list(dir)?.forEach { if (it == file) return true }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Joins directory and language with the platform separator, so ("levels", "fr") gives
     * "levels/fr". A null lang, or "NOLANG" in any letter case, leaves the directory unchanged,
     * and a null directory becomes empty.
     */
    fun buildDirectory(directory: String?, lang: String?): String {
        var fullDirectory = directory ?: ""
        if (lang != null && !lang.equals("NOLANG", ignoreCase = true)) {
            // With a null or empty directory the result is the language alone, e.g. "en".
            fullDirectory = if (fullDirectory.isEmpty()) lang else fullDirectory.plus(File.separator).plus(lang)
        }
        return fullDirectory
    }

    /**
     * Passing "NOLANG" makes buildDirectory return the directory unchanged, so ("data", "a.json")
     * gives "data/a.json" and an empty directory gives just the name.
     */
    fun resolvePath(ctx: Context, directory: String, fileName: String): String {
        val fullDirectory = buildDirectory(directory, "NOLANG")
        return when (fullDirectory.isNotEmpty()) {
            true -> fullDirectory.plus(File.separator).plus(fileName)
            else -> fileName
        }
    }

    /**
     * The same relative path serves both filesDir files and asset names, e.g. ("data", "a.json",
     * "de") gives "data/de/a.json".
     */
    fun localizedPath(directory: String?, fileName: String, lang: String): String {
        val fullDirectory = buildDirectory(directory, lang)
        return when (fullDirectory.isNotEmpty()) {
            true -> fullDirectory.plus(File.separator).plus(fileName)
            else -> fileName
        }
    }

    /**
     * Returns the whole content, or null. A file under filesDir wins over the asset, and if that
     * file exists but reading fails, the method logs and returns null without trying the asset.
     * The localized lookup repeats with "NOLANG" only when both the file and the asset are absent.
     * So "data/de/a.json" missing in both places falls back to "data/a.json", again checking
     * filesDir before assets.
     */
    fun loadBytes(ctx: Context?, directory: String?, fileName: String, lang: String): ByteArray? {
        if (ctx == null) return null
        val file = File(ctx.filesDir, localizedPath(directory, fileName, lang))
        val baos = ByteArrayOutputStream()
        // Content is copied in 4096-byte chunks until read returns -1 at end of stream.
        val buf = ByteArray(4096)
        var len: Int
        if (file.exists()) {
            var fis: FileInputStream? = null
            try {
                fis = FileInputStream(file)
                len = fis.read(buf)
                while (len != -1) {
                    baos.write(buf, 0, len)
                    len = fis.read(buf)
                }
                // The array is built before the finally block closes the streams, so closing does
                // not change what is returned.
                return baos.toByteArray()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try { fis?.close(); baos.close() } catch (e: Exception) { e.printStackTrace() }
            }
        } else {
            val am = ctx.assets; val fullDirectory = buildDirectory(directory, lang)
            when (assetExists(am, fullDirectory, fileName)) {
                true -> {
                    var inputStream: InputStream? = null
                    try {
                        // With an empty directory this opens "name", matching the listing in
                        // assetExists, which looked in the asset root.
                        inputStream = am.open(localizedPath(directory, fileName, lang))
                        len = inputStream.read(buf)
                        while (len != -1) {
                            baos.write(buf, 0, len)
                            len = inputStream.read(buf)
                        }
                        return baos.toByteArray()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } finally {
                        try { inputStream?.close(); baos.close() } catch (e: Exception) { e.printStackTrace() }
                    }
                }
                // Falls back to the language-neutral file
                else -> if (!lang.equals("NOLANG", ignoreCase = true)) {
                    // This recursion goes at most one level deep, because the "NOLANG" call never
                    // takes this branch.
                    return loadBytes(ctx, directory, fileName, "NOLANG")
                }
            }
        }
        // Reached on a read error, an asset open error, or a missing language-neutral file; the
        // language part of the message is shown in brackets.
        Log.e("ACAssetUtil", "FILE: [" + lang + "/]" + directory + "/" + fileName + " not found.")
        return null
    }

    /**
     * A null directory with "NOLANG" means the name is looked up as given under filesDir, then in
     * the asset root.
     */
    fun loadJson(ctx: Context, fileName: String): JSONObject? {
        return loadJsonObject(ctx, null, fileName, "NOLANG")
    }

    fun loadJsonFromDirectory(ctx: Context, directory: String?, fileName: String): JSONObject? {
        return loadJsonObject(ctx, directory, fileName, "NOLANG")
    }

    /**
     * Returns null when the bytes are missing, the text is not valid JSON, or the top-level value
     * is not an object, since the failed cast is caught along with parse errors.
     */
    fun loadJsonObject(ctx: Context, directory: String?, fileName: String, lang: String): JSONObject? {
        val bytes = loadBytes(ctx, directory, fileName, lang) ?: return null
        try {
            val tokener = JSONTokener(String(bytes, Charset.forName("UTF-8")))
            return tokener.nextValue() as JSONObject
        } catch (e: Exception) {
            Log.e("ACAssetUtil", "getFileJSON tokener error: ".plus(e.message))
            e.printStackTrace()
        }
        return null
    }

    /**
     * Works like loadJsonObject but expects a top-level array; any other value or invalid text
     * gives null without a log line.
     */
    fun loadJsonArray(ctx: Context, directory: String?, fileName: String, lang: String = "NOLANG"): JSONArray? {
        val bytes = loadBytes(ctx, directory, fileName, lang) ?: return null
        try {
            val tokener = JSONTokener(String(bytes, Charset.forName("UTF-8")))
            return tokener.nextValue() as JSONArray
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun loadText(ctx: Context?, directory: String?, fileName: String): String? {
        return loadTextWithLang(ctx, directory, fileName, "NOLANG")
    }

    fun loadTextWithLang(ctx: Context?, directory: String?, fileName: String, lang: String): String? {
        val bytes = loadBytes(ctx, directory, fileName, lang) ?: return null
        return String(bytes, Charset.forName("UTF-8"))
    }

    /**
     * Creates the target's directory chain first, then replaces any existing content, since
     * FileOutputStream truncates the file. IOExceptions are printed and not rethrown, so the
     * method returns normally either way.
     */
    fun writeBytes(context: Context?, directory: String?, fileName: String, lang: String, contents: ByteArray) {
        if (context == null) {
            Log.e("ACAssetUtil", "NULL CONTEXT in putFileBytes"); return
        }
        val file = File(context.filesDir, localizedPath(directory, fileName, lang))
        val dir = File(context.filesDir, buildDirectory(directory, lang))
        var fos: FileOutputStream? = null
        try {
            dir.mkdirs()
            file.createNewFile()
            fos = FileOutputStream(file)
            fos.write(contents)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try { fos?.close() } catch (e: Exception) { e.printStackTrace() }
        }
    }

    /**
     * Stores the compact toString form as UTF-8, which loadJsonObject reads back when given the
     * same directory, name and language.
     */
    fun writeJson(ctx: Context, directory: String?, fileName: String, lang: String, jso: JSONObject) {
        val str = jso.toString()
        val bytes = str.toByteArray(Charset.forName("UTF-8"))
        writeBytes(ctx, directory, fileName, lang, bytes)
    }

    fun writeJsonToDirectory(ctx: Context, directory: String?, fileName: String, jso: JSONObject) {
        writeJson(ctx, directory, fileName, "NOLANG", jso)
    }

    /**
     * A null directory puts the file directly in filesDir, where loadJson finds it before any
     * asset of that name.
     */
    fun writeJsonToRoot(ctx: Context, fileName: String, jso: JSONObject) {
        writeJsonToDirectory(ctx, null, fileName, jso)
    }

    /**
     * Returns null for null input, for invalid JSON, or for a top-level value that is not an
     * object.
     */
    fun parseJsonObject(inStr: String?): JSONObject? {
        if (inStr == null) return null
        try {
            return JSONTokener(inStr).nextValue() as JSONObject
        } catch (e: Exception) { e.printStackTrace() }
        return null
    }
}
