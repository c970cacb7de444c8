/*
 * Derives landscape thumbnail file names that all end in .thumb_new2. Content URLs with no local
 * path are named from a ThumbnailCache entry or from the URL's hex-encoded last segment. Local
 * landscapes are named from their file name.
 */
package app.thumbnail2

import android.net.Uri
import app.documents.ThumbnailCache
import rs.lib.mp.file.FsFile
import yo.lib.mp.model.landscape.LandscapeInfo

object ThumbnailNames {
    fun toHex(text: String): String {
        val sb = StringBuilder()
        val bytes: ByteArray = text.toByteArray(Charsets.UTF_8)

        for (i in bytes.indices) {
            // Each UTF-8 byte becomes unpadded lowercase hex: "A" gives "41", but a newline gives
            // just "a".
            val byteStr = String.format("%x", bytes[i])
            sb.append(byteStr)
        }
        return sb.toString()
    }

    /**
     * Thumbnail file name for a landscape given by a local path or by a content URL.
     */
    fun thumbnailFileName(info: LandscapeInfo): String {
        val localPath = info.localPath
        if (localPath == null && LandscapeInfo.isContentUrl(info.id)) {
            val landscapeUri = Uri.parse(info.id)
            val entry = ThumbnailCache.getInfoSafe(landscapeUri.toString())
            val sb = StringBuilder()
            if (entry == null) {
                sb.append(toHex(checkNotNull(landscapeUri.lastPathSegment)))
            } else {
                sb.append(entry.name)
                sb.append("_")
                // For example, hashCode 12 becomes "3132".
                sb.append(toHex(landscapeUri.hashCode().toString()))
            }
            sb.append(".thumb_new2")
            return sb.toString()
        } else {
            // Here localPath must be set, or checkNotNull throws.
            val file = FsFile(checkNotNull(localPath))
            return file.getName() + ".thumb_new2"
        }
    }
}
