package app.thumbnail

import android.net.Uri
import androidx.documentfile.provider.DocumentFile as ContentDocument
import java.io.File
import rs.lib.mp.task.CoroutineTask
import app.core.ActivityProvider
import app.core.Clock
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.storage.UrlContent

class LandscapeThumbnailTask(
    private val uri: Uri,
    private val width: Int,
    private val height: Int,
    private val landscapeInfo: LandscapeInfo,
    private val thumbnailPath: String
) : CoroutineTask(Clock.dispatcher) {

    var thumbnailUrl: String? = null
        private set

    private fun resolvePhotoFile(uri: Uri): File? {
        return LandscapeThumbnailHelper().createPhotoThumbnail(
            photoUri = uri,
            landscapeInfo = landscapeInfo,
            width = width,
            height = height,
            thumbnailPath = thumbnailPath
        )
    }

    override fun doRun() {
        val scheme = uri.scheme
        if (scheme != null && scheme.startsWith("content")) {
            // A content URI that cannot be wrapped as a document ends the task with no thumbnail;
            // a content URI that is not a directory falls through to the archive path.
            val doc = ContentDocument.fromSingleUri(ActivityProvider.ActivityContext.getContext(), uri) ?: return
            if (doc.isDirectory) {
                val photoDoc = UrlContent.findFileInContentUrl(uri, "photo.jpg") ?: return
                val file = resolvePhotoFile(photoDoc.getUri()) ?: return
                thumbnailUrl = "file://${file.absolutePath}"
                return
            }
        } else {
            val scheme2 = uri.scheme
            if (scheme2 != null && scheme2.startsWith("file")) {
                val s = uri.toString()
                val name = s.replace("file://", "")
                val folder = File(name)
                // A file URI that is not a directory falls through to the archive path.
                if (folder.isDirectory) {
                    val file = File(folder, "photo.jpg")
                    val file2 = resolvePhotoFile(Uri.parse("file://${file.absolutePath}")) ?: return
                    thumbnailUrl = "file://${file2.absolutePath}"
                    return
                }
            }
        }
        val file = LandscapeThumbnailHelper().createArchiveThumbnail(
            uri = uri,
            landscapeInfo = landscapeInfo,
            width = width,
            height = height,
            thumbnailPath = thumbnailPath
        )
        thumbnailUrl = file?.absolutePath?.let { "file://$it" }
    }
}
