/*
 * Finds a named entry in a zip archive read from a content Uri. Entries are scanned in order, and
 * the first whose name exactly equals fileName is returned as the ZipInputStream itself,
 * positioned at that entry's data.
 */
package app.imagesource

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

internal class NamedZipEntrySource(
    private val context: Context, private val uri: Uri,
    private val fileName: String
) : ImageSource() {
    @Throws(IOException::class)
    override fun openStream(): InputStream? {
        val stream = context.contentResolver.openInputStream(uri)
        val zipStream = ZipInputStream(stream)
        while (true) {
            val nextEntry = zipStream.nextEntry ?: break
            if (nextEntry.name == fileName) {
                return zipStream
            }
        }
        // No entry matched, so the archive stream is closed here and null is returned.
        zipStream.close()
        return null
    }
}
