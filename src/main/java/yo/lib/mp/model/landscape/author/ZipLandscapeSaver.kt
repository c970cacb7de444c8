package yo.lib.mp.model.landscape.author

import app.core.Clock
import app.core.Log2
import java.io.BufferedOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import rs.lib.mp.file.FsFile
import app.android.CloseUtils
import yo.lib.mp.model.landscape.LandscapeUtils
import yo.lib.mp.model.options.GeneralSettings

/**
 * A null landscapeId makes save() pick a new name in the authored landscapes directory; the
 * manifest and both byte arrays are written as given.
 */
class ZipLandscapeSaver(
    private val landscapeId: String?,
    private val manifestJson: String,
    private val photo: ByteArray,
    private val mask: ByteArray,
) {
    fun save(): String? {
        try {
            val id = this.landscapeId ?: run {
                LandscapeUtils.findLandscapeName {
                    FsFile(LandscapeUtils.getAuthoredLandscapesDir().getPath(), "$it.yla").exists()
                }?.let { name ->
                    GeneralSettings.savedAuthorLandscapeCounter = name.counter
                    "file://" + FsFile(LandscapeUtils.getAuthoredLandscapesDir().getPath(), name.name + ".yla").getPath()
                }
            }
            // Null here means no name was found, so nothing is written.
            if (id == null) return null
            val path = id.replace("file://", "")
            // The zip is written to a temp file first and then swapped with the existing file
            val temp = FsFile(path + "_" + Clock.currentTimeMillis())
            if (temp.exists()) {
                Log2.info(logTag, "removing existing temp landscape ... ")
                // A leftover temp file that can't be deleted stops the save with null.
                if (temp.delete() == false) return null
            }
            Log2.info(logTag, "writing to temp file ${temp.getPath()}")
            val os = FileOutputStream(temp.getPath())
            // writeToZip rethrows write errors, which the catch below turns into a null result.
            writeToZip(os)
            os.flush()
            val infoFile = FsFile(path)
            // The current file is moved aside first as the "_old" backup, and moved back when the
            // final rename fails.
            val old = FsFile(path + "_" + Clock.currentTimeMillis() + "_old")
            if (infoFile.exists()) {
                Log2.info(logTag, "renaming old landscape file")
                // If the current file can't be moved aside, the save stops with null.
                if (infoFile.renameTo(old) == false) {
                    Log2.info(logTag, "failed renaming!")
                    return null
                }
            }
            Log2.info(logTag, "renaming temp file to normal")
            // If this rename fails, the backup is renamed back and null is returned.
            if (temp.renameTo(FsFile(path)) == false) {
                Log2.info(logTag, "failed renaming!")
                old.renameTo(infoFile)
                return null
            } else {
                // The backup exists only when a file was already at the path and was moved aside
                // above.
                if (old.exists()) {
                    Log2.info(logTag, "deleting old file backup")
                    old.delete()
                }
            }
            return id
        } catch (e: Exception) {
            // saving failed, null is returned
        }
        return null
    }

    private fun writeToZip(stream: OutputStream) {
        Log2.debug(logTag, "writeToZip")
        val zipStream = ZipOutputStream(BufferedOutputStream(stream))
        try {
            zipStream.setLevel(Deflater.NO_COMPRESSION)
            // STORED entries must have their size and CRC-32 set before putNextEntry, or
            // ZipOutputStream throws; configureBlobZipEntry sets them for each entry.
            var zipEntry = ZipEntry("landscape.ywlj")
            zipEntry.setMethod(ZipEntry.STORED)

            Log2.debug(logTag, "writeToZip: writing manifest blob ...")
            // The manifest is encoded as UTF-8 both here and for writing below, so the CRC is
            // computed over the same bytes that are written.
            configureBlobZipEntry(manifestJson.toByteArray(charset("utf-8")), zipEntry)
            zipStream.putNextEntry(zipEntry)
            writeBlob(zipStream, manifestJson.toByteArray(charset("utf-8")))

            zipEntry = ZipEntry("photo.jpg")
            zipEntry.setMethod(ZipEntry.STORED)
            Log2.debug(logTag, "writeToZip: writing photo blob entry ...")
            configureBlobZipEntry(photo, zipEntry)
            // putNextEntry also closes the previous entry, so only the last entry needs the
            // explicit closeEntry below.
            zipStream.putNextEntry(zipEntry)
            writeBlob(zipStream, photo)

            zipEntry = ZipEntry("mask.png")
            zipEntry.setMethod(ZipEntry.STORED)
            Log2.debug(logTag, "writeToZip: writeToZip mask blob entry ...")
            configureBlobZipEntry(mask, zipEntry)
            zipStream.putNextEntry(zipEntry)
            writeBlob(zipStream, mask)
            zipStream.flush()
            zipStream.closeEntry()
        } catch (e: Exception) {
            Log2.error(logTag, "failed saving")
            Log2.logException(e)
            throw e
        } finally {
            CloseUtils.closeSilently(zipStream)
        }
        Log2.debug(logTag, "writeToZip: finished")
    }

    companion object {
        private const val logTag = "ZipLandscapeSaver"

        /**
         * Example: a 3-byte array gives size 3, compressed size 3 (nothing is compressed) and the
         * CRC-32 of those 3 bytes.
         */
        fun configureBlobZipEntry(bytes: ByteArray, zipEntry: ZipEntry) {
            val checksum = CRC32()
            val size = bytes.size.toLong()
            checksum.update(bytes, 0, bytes.size)
            zipEntry.setSize(size)
            zipEntry.setCompressedSize(size)
            zipEntry.setCrc(checksum.getValue())
        }

        @Throws(IOException::class)
        fun writeBlob(outputStream: OutputStream, bytes: ByteArray) {
            outputStream.write(bytes, 0, bytes.size)
            outputStream.flush()
            Log2.debug(logTag, "writePhotoBlob: ${bytes.size} bytes written")
        }
    }
}
