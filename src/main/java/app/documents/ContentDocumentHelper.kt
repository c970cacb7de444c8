package app.documents

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.core.ActivityProvider

/**
 * Finds documents behind content URIs of the storage access framework: a landscape folder the
 * user picked, and the files inside it.
 */
object ContentDocumentHelper {
    /** The directory document for a tree or document URI, or null when it is not a directory. */
    @JvmStatic
    fun find(uri: String): DocumentFile? {
        val context = ActivityProvider.getContext()
        val parsed = Uri.parse(uri)
        val document = if (DocumentFile.isDocumentUri(context, parsed)) {
            DocumentFile.fromSingleUri(context, parsed)
        } else {
            DocumentFile.fromTreeUri(context, parsed)
        }
        if (document == null || !document.exists()) return null
        // A single-document URI can't list its children, so a directory is reopened as a tree.
        if (document.isDirectory && DocumentFile.isDocumentUri(context, parsed)) {
            return DocumentFile.fromTreeUri(context, parsed) ?: document
        }
        return document
    }

    /** The child of a directory document with the given display name, or null. */
    @JvmStatic
    fun child(parent: DocumentFile, name: String): DocumentFile? {
        if (!parent.isDirectory) return null
        return parent.findFile(name)
    }
}
