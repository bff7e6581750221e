/*
 * Gives each app install one random UUID, stored in a file under filesDir and cached in memory.
 * getId creates the file on first use, then reads it back. Being synchronized, concurrent first
 * calls cannot both write a new ID.
 */
package app.auth2

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID

object Installation {
    private const val FILE_NAME = "INSTALLATION"
    private var cachedId: String? = null

    @Throws(IOException::class)
    private fun readId(installation: File): String {
        val f = RandomAccessFile(installation, "r")
        // Reads the whole file as the ID, sized by its byte length.
        val bytes = ByteArray(f.length().toInt())
        f.readFully(bytes)
        f.close()
        return String(bytes)
    }

    @Throws(IOException::class)
    private fun writeNewId(installation: File) {
        val out = FileOutputStream(installation)
        val id = UUID.randomUUID().toString()
        out.write(id.toByteArray())
        out.close()
    }

    @Synchronized
    fun getId(context: Context): String {
        if (cachedId == null) {
            val installation = File(context.filesDir, FILE_NAME)
            try {
                // An existing file is reused, so the ID persists across app restarts.
                if (!installation.exists()) writeNewId(installation)
                cachedId = readId(installation)
            } catch (e: Exception) {
                // Any read or write failure reaches callers unchecked, wrapping the cause.
                throw RuntimeException(e)
            }
        }
        return if (cachedId != null) {
            cachedId!!
        } else throw RuntimeException("sID was null in ACAppInstallation")
    }
}
