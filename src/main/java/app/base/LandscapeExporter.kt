/*
 * Base for exporters that package a landscape into a zip archive and can delete a source URI.
 * writeToZip writes three entries in a fixed order: the serialized manifest at compression level
 * none, then the photo, then the mask. The photo and mask are STORED entries, each configured from
 * the full byte array before it is opened. deleteUri and writeToZip only use the landscape info,
 * context and flags held here, and subclasses supply only the output name.
 */
package app.base

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import app.android.CloseUtils
import app.imagesource.ImageSource
import app.log2.AppLogger
import photo.PhotoLandscapeHelper
import rs.lib.mp.file.FileUtils
import v4.AppContext
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.author.ZipLandscapeSaver
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@Suppress("MemberVisibilityCanBePrivate", "unused")
abstract class LandscapeExporter (
    protected val landscapeInfo: LandscapeInfo,
    val logTag: String,
    protected val label: String?
) {
    protected val context: Context = AppContext.instance.context
    protected val helper: PhotoLandscapeHelper by lazy {
        PhotoLandscapeHelper(context)
    }
    var enabled = false
    @JvmField
    var preserveSource = false

    /**
     * Removes a file: URI through the file system and a content: URI through the content resolver.
     * Returns true only when something was deleted. It gives false while enabled is off, and for
     * every other scheme.
     */
    protected fun deleteUri(uri: Uri): Boolean {
        if (!enabled) return false
        var result = false
        val scheme = uri.scheme ?: ""
        if (scheme.startsWith(ContentResolver.SCHEME_FILE)) {
            val path = uri.path ?: ""
            val file = File(path)
            result = file.delete()
        } else if (scheme.startsWith(ContentResolver.SCHEME_CONTENT)) {
            val resolver = context.contentResolver
            result = resolver.delete(uri, null, null) > 0
        }
        return result
    }

    /**
     * Writes the landscape manifest, the photo and the mask into a zip stream
     */
    @Throws(IOException::class)
    protected fun writeToZip(fileOutputStream: OutputStream, photoByteStreamProvider: ImageSource, maskByteStreamProvider: ImageSource) {
        AppLogger.logInfo(logTag, "writeToZip")
        val zip = ZipOutputStream(BufferedOutputStream(fileOutputStream))
        try {
            zip.setLevel(Deflater.NO_COMPRESSION)
            var ze = ZipEntry("landscape.ywlj")
            zip.putNextEntry(ze)
            val manifestString = landscapeInfo.manifest.serializeToString()
            FileUtils.writeText(zip, manifestString)
            zip.flush()

            // The checksum object is used only for the mask entry below.
            val crc = CRC32()

            ze = ZipEntry("photo.jpg")
            ze.method = ZipEntry.STORED
            // A null photo stream throws IllegalStateException before any photo entry exists, and
            // the finally block still closes the zip.
            val photoBytes = FileUtils.readBytes(checkNotNull(photoByteStreamProvider.openStream()))
            // A STORED entry needs its size, compressed size and CRC before putNextEntry, so the
            // whole photo is read into memory first.
            ZipLandscapeSaver.configureBlobZipEntry(photoBytes, ze)
            zip.putNextEntry(ze)
            AppLogger.logInfo(logTag, "writeToZip: writeToZip photo blob entry %d bytes ...", photoBytes.size)
            ZipLandscapeSaver.writeBlob(zip, photoBytes)

            val maskSize: Long
            ze = ZipEntry("mask.png")
            ze.method = ZipEntry.STORED
            val maskStream = maskByteStreamProvider.openStream()
            // With no mask the method returns early: the archive keeps only the manifest and
            // photo, and the "finished" log is skipped.
            if (maskStream == null) return
            val maskBytes = FileUtils.readBytes(maskStream)
            maskSize = maskBytes.size.toLong()
            // ZipOutputStream rejects a STORED entry whose size, compressed size or CRC is unset,
            // so all three are filled in from the mask bytes before the entry starts.
            ze.size = maskSize
            ze.compressedSize = maskSize
            crc.reset()
            crc.update(maskBytes)
            ze.crc = crc.value
            zip.putNextEntry(ze)
            AppLogger.logInfo(logTag, "writeToZip: writeToZip mask blob entry %d bytes ...", maskBytes.size)
            zip.write(maskBytes, 0, maskBytes.size)
            zip.flush()
            zip.closeEntry()
        } finally {
            // The zip is closed on success, on an exception and on the early return for a missing
            // mask.
            CloseUtils.close(zip)
        }

        AppLogger.logInfo(logTag, "writeToZip: finished")
    }

    abstract fun getOutputName(): String?
}
