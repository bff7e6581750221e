package app.io

import java.io.Closeable

/** Closes [closeable] if it is not null; when [caught] is set, a close-time
 *  exception is added to it as suppressed instead of being thrown. */
internal fun closeFinally(closeable: Closeable?, caught: Throwable?) {
    if (closeable == null) return
    // With no earlier failure, an exception from close propagates to the caller.
    if (caught == null) closeable.close()
    else try { closeable.close() } catch (close: Throwable) { caught.addSuppressed(close) }
}
