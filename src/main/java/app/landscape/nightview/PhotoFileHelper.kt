/*
 * Reads named image files from a landscape stored as a content URL, as app assets, as a local zip
 * file or as a local directory. The constructor picks the source once from the landscape id and
 * local path and turns IO failures into RsError. openStream opens one file from that source, and
 * readBytes reads it fully into memory and closes the stream. close releases the current stream
 * and the zip file.
 */
package app.landscape.nightview

import android.net.Uri
import app.android.CloseUtils
import app.telemetry.CrashReporting
import app.core.ActivityProvider
import rs.lib.mp.RsError
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.storage.UrlContent
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

class PhotoFileHelper @Throws(RsError::class) constructor(private val landscapeInfo: LandscapeInfo) {
    private var inputStream: InputStream? = null
    private var directory: File? = null
    private var currentFileName = ""
    private var zipFile: ZipFile? = null
    private var isAssetsUrl = false
    private var isContentUrl = false

    init {
        try {
            // Content and asset URLs are checked before localPath is read, so only the local case
            // requires a path.
            if (LandscapeInfo.isContentUrl(landscapeInfo.id)) {
                this.isContentUrl = true
            } else if (LandscapeInfo.isAssetsUrl(landscapeInfo.id)) {
                this.isAssetsUrl = true
            } else {
                val localPath = landscapeInfo.localPath ?: throw IllegalStateException("Required value was null.")
                val file = File(localPath)
                // A regular file is opened as a zip archive; any other path is used as a
                // directory.
                if (file.isFile) {
                    if (!file.exists()) {
                        throw FileNotFoundException("File NOT found $localPath")
                    }
                    this.zipFile = ZipFile(file.absolutePath)
                } else {
                    this.directory = file
                }
            }
        } catch (e: FileNotFoundException) {
            throw RsError("fileNotFound", e.message)
        } catch (e: IOException) {
            throw RsError("error", e.message)
        }
    }

    @Throws(IOException::class)
    private fun openStream(fileName: String?): InputStream {
        val context = ActivityProvider.context

        if (isContentUrl) {
            val landscapeId = landscapeInfo.id
            val urlContent = UrlContent
            // A content URL is either a directory, opened per file through UrlContent, or a zip
            // archive read through the content resolver.
            if (urlContent.isDirectory(landscapeId)) {
                (urlContent.openStreamForFileAtContentUrl(landscapeId, fileName!!).stream as? InputStream)
                    ?.let { stream ->
                        return stream
                    }
                throw FileNotFoundException("Can't open file")
            }

            val uri = Uri.parse(landscapeId)
            val zipInputStream = ZipInputStream(context.contentResolver.openInputStream(uri))
            // Scans entries in order and returns the stream positioned at the matching entry, so
            // reads yield only that entry's data.
            while (true) {
                val entry = zipInputStream.nextEntry ?: break
                if (entry.name == fileName) {
                    return zipInputStream
                }
            }
            zipInputStream.close()
            CrashReporting.apply {
                setStringKey("contentUrl", landscapeId)
                setStringKey("fileName", fileName)
            }
            throw IllegalStateException("should not reach this line, file not found")
        } else if (isAssetsUrl) {
            val assetPath = "${landscapeInfo.localPath}/$fileName"
            return ActivityProvider.context.assets.open(assetPath)
        } else {
            // Local zip case: a missing entry raises IllegalStateException, which readBytes does
            // not catch.
            val zipArchive = zipFile
            if (zipArchive != null) {
                val entry = zipArchive.getEntry(fileName) ?: throw IllegalStateException("zip entry not found")
                return zipArchive.getInputStream(entry)
            }

            val file = File(directory, fileName)
            if (!file.exists()) {
                CrashReporting.setStringKey("fileName", fileName)
                throw FileNotFoundException("file not found")
            }

            return FileInputStream(file)
        }
    }

    /**
     * reset returns to the mark set in readBytes; when that fails the stream is closed and the
     * file opened again from the start.
     */
    private fun resetOrReopen(stream: InputStream, fileName: String?): InputStream {
        try {
            stream.reset()
            return stream
        } catch (e: IOException) {
            CloseUtils.closeQuietly(stream)
            return openStream(fileName)
        }
    }

    fun close() {
        CloseUtils.closeQuietly(inputStream)
        inputStream = null
        try {
            zipFile?.close()
        } catch (e: IOException) {
        }
    }

    fun exists2(fileName: String): Boolean {
        // Only the directory case is checked; the other sources report true, and a missing file
        // surfaces when it is read.
        if (!isContentUrl && !isAssetsUrl && zipFile == null) {
            return File(directory, fileName).exists()
        }
        return true
    }

    fun readBytes(fileName: String): ByteArray? {
        currentFileName = fileName

        return try {
            val stream = openStream(fileName)
            val reader = if (stream.markSupported()) {
                stream
            } else {
                BufferedInputStream(stream)
            }

            reader.mark(reader.available())

            inputStream = resetOrReopen(reader, fileName)
            inputStream
        } catch (e: FileNotFoundException) {
            return null
        } catch (e: IllegalArgumentException) {
            throw RsError("fileNotFound", "Error opening stream for $fileName")
        } catch (e: IOException) {
            throw RsError("fileNotFound", "Error opening stream for $fileName")
        }?.let { it ->
            val bytes = it.readBytes()
            // The stream is closed right after reading, so each call opens its own stream.
            inputStream?.close()
            inputStream = null
            bytes
        } ?: throw RsError("fileNotFound", "Error opening stream for $fileName")
    }

    fun deleteCachedFile() {
        // Only the non-zip case deletes, using the name from the last readBytes call.
        if (zipFile != null) {
            return
        }

        val file = File(directory, currentFileName)
        if (file.exists()) {
            file.delete()
        }
    }
}
