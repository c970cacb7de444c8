package archive

import android.content.Context
import app.flags.ResourceLocator

/**
 * A resource read from an entry of an archive: [path] names the entry, and [context] is the one
 * that opens the archive.
 */
class ArchiveLocator(val context: Context, val path: String) : ResourceLocator() {

    override fun toString(): String {
        return path
    }
}
