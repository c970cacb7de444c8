/*
 * Classifies a URI string as an image, a .yla file or a directory and returns a CacheEntry, or
 * null when it is none of these or cannot be read. getInfoSafe sends document URIs through
 * DocumentFile and sends other URIs through a content resolver query of the display name and MIME
 * type columns. Both paths match the lowercased name's extension, but only the query path also
 * matches on MIME type.
 */
package app.documents

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import app.android.CursorUtils
import app.core.ActivityProvider
import androidx.documentfile.provider.DocumentFile
import rs.lib.mp.file.FileUtils
import v4.Logger
import java.util.Locale

object ThumbnailCache {
    private val appContext: Context
        get() = ActivityProvider.instance.context

    /**
     * Only the first cursor row is read, so a null cursor or an empty result returns null. The
     * name and MIME checks are independent, so a name ending .png with type application/yowindow
     * sets both flags.
     */
    private fun queryFileInfo(context: Context, uri: Uri): CacheEntry? {
        val cursor = context.contentResolver.query(uri, null, null, null, null)
        var name: String? = ""
        val entry = CacheEntry()
        var matched = false
        var mimeType: String? = null
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = CursorUtils.getStringOrNull(cursor, DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                mimeType = CursorUtils.getStringOrNull(cursor, DocumentsContract.Document.COLUMN_MIME_TYPE)
                if (!name.isNullOrEmpty()) {
                    val lower = name.lowercase(Locale.getDefault())
                    if (lower.endsWith(".yla")) {
                        entry.setYla(true)
                        matched = true
                    } else if (
                        lower.endsWith(".jpeg") ||
                        lower.endsWith(".jpg") ||
                        lower.endsWith(".png")
                    ) {
                        entry.setImage(true)
                        matched = true
                    }
                }
                if ("application/yowindow" == mimeType) {
                    entry.setYla(true)
                    matched = true
                }
                if (FileUtils.isImageMimeType(mimeType)) {
                    entry.setImage(true)
                    matched = true
                }
            }
            cursor.close()
        }
        return if (matched) {
            // A row with a null display name but a matching MIME type still yields an entry, with
            // an empty name.
            entry.setName(name ?: "")
            entry.setMimeType(mimeType)
            entry
        } else {
            null
        }
    }

    private fun queryDocumentInfo(context: Context, uri: Uri): CacheEntry? {
        // Directories come back with no flag set. Files need a .yla, .jpeg, .jpg or .png name, and
        // their MIME type is stored but not used to classify them. An existing document with no
        // name returns null.
        val document = DocumentFile.fromSingleUri(context, uri)
        return if (document == null || !document.exists()) {
            null
        } else {
            val entry = CacheEntry()
            entry.setDirectory(document.isDirectory)
            val name = document.name ?: return null
            entry.setName(name)
            entry.setMimeType(document.type)
            if (document.isDirectory) {
                entry
            } else {
                val lower = entry.name.lowercase(Locale.getDefault())
                var matched = false
                if (lower.endsWith(".yla")) {
                    entry.setYla(true)
                    matched = true
                } else if (
                    lower.endsWith(".jpeg") ||
                    lower.endsWith(".jpg") ||
                    lower.endsWith(".png")
                ) {
                    entry.setImage(true)
                    matched = true
                }
                if (matched) {
                    entry
                } else {
                    null
                }
            }
        }
    }

    @JvmStatic
    fun getInfoSafe(uriString: String): CacheEntry? {
        val uri = Uri.parse(uriString)
        return try {
            if (DocumentFile.isDocumentUri(appContext, uri)) {
                queryDocumentInfo(appContext, uri)
            } else {
                queryFileInfo(appContext, uri)
            }
        } catch (se: SecurityException) {
            se.printStackTrace()
            Logger.error("DocumentsApiUtils", "getInfoSafe: error opening $uri")
            Logger.error("DocumentsApiUtils", "getInfoSafe: error $se")
            null
        } catch (iae: IllegalArgumentException) {
            iae.printStackTrace()
            // Below API 29 the IllegalArgumentException reaches the caller. From API 29 on it
            // becomes a null result, like the other caught errors.
            if (Build.VERSION.SDK_INT < 29) {
                throw iae
            }
            null
        } catch (ise: IllegalStateException) {
            ise.printStackTrace()
            null
        }
    }
}
