package permissions

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract

/**
 * The persisted read and write grants on folders the user picked through the storage access
 * framework: a grant taken here outlives the app's process until it is released.
 */
object SafPermissions {
    private const val FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

    @JvmStatic
    fun take(context: Context, treeUri: Uri) {
        context.contentResolver.takePersistableUriPermission(treeUri, FLAGS)
    }

    /** Releasing a grant the app does not hold is ignored. */
    @JvmStatic
    fun release(context: Context, treeUri: Uri) {
        try {
            context.contentResolver.releasePersistableUriPermission(tree(treeUri), FLAGS)
        } catch (e: SecurityException) {
            // no grant was held for this uri
        }
    }

    /** The tree a folder lies in: the grant is held on the picked tree, the folder kept as its document uri. */
    private fun tree(uri: Uri): Uri =
        DocumentsContract.buildTreeDocumentUri(uri.authority, DocumentsContract.getTreeDocumentId(uri))

    /** True while the app holds both the read and the write grant on [treeUri]. */
    @JvmStatic
    fun hasPermission(context: Context, treeUri: Uri): Boolean =
        context.contentResolver.persistedUriPermissions.any {
            it.uri == tree(treeUri) && it.isReadPermission && it.isWritePermission
        }
}
