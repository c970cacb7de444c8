/*
 * Opens and reads files through Android's storage access framework, given a document tree url or a
 * file's content Uri. Lookups go through DocumentTreeHelper, first to the root tree document and
 * then to the named file. openStream then asks the content resolver for an InputStream and turns
 * the caught failures into an RsError wrapped in a StreamResult. The load methods close the stream
 * they read, while callers of the public open methods receive the stream and must close it
 * themselves.
 */
package yo.lib.mp.model.storage

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.telemetry.CrashReporting
import documents.DocumentTreeHelper
import i18n.Strings
import java.io.IOException
import java.io.InputStream
import app.core.ActivityProvider
import rs.lib.mp.RsError
import rs.lib.mp.file.FileLoadResult
import rs.lib.mp.file.FileUtils

object UrlContent {

    fun findFileInContentUrl(uri: Uri, fileName: String): DocumentFile? {
        // Returns null when the uri does not resolve to a tree document.
        val root = DocumentTreeHelper.getTreeDocument(uri) ?: return null
        return DocumentTreeHelper.findFile(root, fileName)
    }

    fun isDirectory(url: String): Boolean {
    	val context = ActivityProvider.context
        // fromTreeUri can return null, which is treated as "not a directory".
        val contentDocument = DocumentFile.fromTreeUri(context, Uri.parse(url))
        return contentDocument != null && contentDocument.isDirectory
    }

    fun loadBytes(url: Uri): ByteArray? {
        val streamResult = openStream(url)
        // On failure the error is dropped and only null is returned; the stream is closed
        // after reading.
        if (streamResult.stream !is InputStream) return null
        return streamResult.stream.use { FileUtils.readBytes(it) }
    }

    /**
     * Reads a text file with the given name from the content url.
     * return [FileLoadResult]
     */
    fun loadTextFileAtContentUrl(url: String, fileName: String): FileLoadResult {
        val streamResult = openStreamForFileAtContentUrl(url, fileName)
        // Passes the open error along unchanged; it may be null if the resolver returned no stream
        // without throwing.
        if (streamResult.stream !is InputStream) {
	        return FileLoadResult(null, streamResult.error)
        }

        val content = FileUtils.readText(streamResult.stream)
        FileUtils.closeQuietly(streamResult.stream)
        return FileLoadResult(content, null)
    }

    fun openStreamForFileAtContentUrl(url: String, fileName: String): StreamResult {
        val treeUri = Uri.parse(url)
        return openStreamForFileAtContentUrl(treeUri, fileName)
    }

    fun openStreamForFileAtContentUrl(uri: Uri, fileName: String): StreamResult {
        // The two messages tell a bad tree uri apart from a missing file, and unlike openStream's
        // errors they are not translated.
        val rootDoc = DocumentTreeHelper.getTreeDocument(uri) ?: return StreamResult.error("Can't open tree uri")
        val doc = DocumentTreeHelper.findFile(rootDoc, fileName) ?: return StreamResult.error("Can't open file $fileName")
        val fileKey = doc.uri
        return openStream(fileKey)
    }

    /**
     * Each of the four caught exception types becomes an RsError, and any other exception
     * propagates to the caller. If the resolver returns null without throwing, the result carries
     * neither a stream nor an error.
     */
    private fun openStream(fileKey: Uri): StreamResult {
        val activity = ActivityProvider.context
        var stream: InputStream? = null
        var error: RsError? = null
        try {
            stream = activity.contentResolver.openInputStream(fileKey)
        } catch (e: IllegalArgumentException) {
            // The uri is attached to the crash report before the exception is recorded, so the
            // report shows which file failed.
            CrashReporting.setStringKey("url", fileKey.toString())
            CrashReporting.recordException(e)
            error = RsError("error", Strings.translate("Error"), e.message)
        } catch (e: SecurityException) {
            val message = e.message
            // A permission denial gets its own "storageAccessDenied" code so callers can tell it
            // apart from a generic error; the raw message is kept only as internal details.
            if (message != null && message.contains("Permission Denial")) {
                error = RsError("storageAccessDenied", Strings.translate("Storage access denied"))
                error.internalDetails = message
            }
            else {
                error = RsError("error", Strings.translate("Error"), message)
            }

        } catch (e: IOException) {
            error = RsError("error", Strings.translate("Error"), e.message)
        } catch (e: IllegalStateException) {
            error = RsError("error", Strings.translate("Error"), e.message)
        }

        if (stream == null) return StreamResult(null, error)
        return StreamResult(stream, null)
    }


}
