package documents

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.core.ActivityProvider

/**
 * Folder steps on documents of the storage access framework: opens a granted tree uri as a
 * folder, and finds or makes a subfolder in one.
 */
object BackgroundController {
    /** The folder of a tree uri the app holds a grant for; null when it can't be opened. */
    @JvmStatic
    fun fromTreeUri(treeUri: String): DocumentFile? =
        DocumentFile.fromTreeUri(ActivityProvider.instance.context, Uri.parse(treeUri))

    /**
     * The subfolder [name] of [parent]: the one there if it is a folder, else a new one. Null when
     * a file of that name stands there or the folder can't be made.
     */
    @JvmStatic
    fun createDir(parent: DocumentFile, name: String): DocumentFile? {
        val existing = parent.findFile(name)
        if (existing != null) {
            return if (existing.isDirectory) existing else null
        }
        return parent.createDirectory(name)
    }
}
