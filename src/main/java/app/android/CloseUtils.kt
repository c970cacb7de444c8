package app.android

import java.io.Closeable
import java.io.IOException

/**
 * Closes streams, zip files and other Closeables in finally blocks, where a failure to close
 * must not hide the outcome of the work done before it. A null argument is skipped.
 */
object CloseUtils {
    /**
     * Closes and ignores an IOException; any other exception still propagates.
     */
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        if (closeable == null) return
        try {
            closeable.close()
        } catch (e: IOException) {
            // ignored: the stream is done with either way
        }
    }

    /**
     * Closes and ignores whatever the close throws, runtime exceptions included.
     */
    @JvmStatic
    fun closeSilently(closeable: Closeable?) {
        if (closeable == null) return
        try {
            closeable.close()
        } catch (e: Exception) {
            // ignored
        }
    }

    /**
     * Closes and lets an IOException through, for writers whose data is only complete once
     * the close has succeeded (a zip's central directory is written on close).
     */
    @JvmStatic
    @Throws(IOException::class)
    fun close(closeable: Closeable?) {
        closeable?.close()
    }
}
