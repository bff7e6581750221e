package app.io

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

/** Reads all bytes from this stream and returns them as a byte array.
 *  Does NOT close the stream. */
internal fun InputStream.readBytes(): ByteArray {
    // The initial capacity is the default buffer size, or more if available() reports more.
    val buf = ByteArrayOutputStream(maxOf(DEFAULT_BUFFER_SIZE, available()))
    copyTo(buf)
    return buf.toByteArray()
}

/** Copies bytes from this stream to [out]. Does NOT close either stream. */
internal fun InputStream.copyTo(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    val buf = ByteArray(bufferSize)
    var bytes = 0L
    var n = read(buf)
    // Only -1 ends the loop; zero-length reads just continue.
    while (n >= 0) {
        out.write(buf, 0, n)
        bytes += n
        n = read(buf)
    }
    return bytes
}
