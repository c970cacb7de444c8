package documents

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.core.ActivityProvider

/**
 * Opens document trees that the storage access framework granted, and finds files in them.
 */
object DocumentTreeHelper {
    /** The root document of the tree at [treeUri], or null when it cannot be opened. */
    fun getTreeDocument(treeUri: Uri): DocumentFile? = DocumentFile.fromTreeUri(ActivityProvider.context, treeUri)

    /** The direct child of [dir] named [name], or null when there is none. */
    fun findFile(dir: DocumentFile, name: String): DocumentFile? = dir.findFile(name)
}
