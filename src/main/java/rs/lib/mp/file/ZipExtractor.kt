/*
 * Reads zip archives as sequential streams. It can extract every entry into a destination
 * directory, or find one named entry and return its bytes or text. Entries are located by walking
 * ZipInputStream in order, so lookup cost grows with the entry's position. readEntryFromFile and
 * readEntryFromUri differ only in how they open the archive; both hand the stream to
 * findEntryText, which closes it and wraps the outcome in a FileLoadResult. Failures are reported
 * as RsError or null values.
 */
package rs.lib.mp.file

import android.net.Uri
import app.core.ActivityProvider
import app.core.Log2
import app.telemetry.CrashReporting
import i18n.Strings
import rs.lib.mp.RsError
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object ZipExtractor {

    /**
     * The callback maps each entry name to an output name relative to dstDir. A null from it stops
     * extraction early, and the call still returns null as success. Files written before an error
     * is returned stay on disk.
     */
    fun extractAll(zipFile: FsFile, dstDir: FsFile, fileExtractedCallback: (String) -> String?): RsError? {
        val zipIS: ZipInputStream
        try {
            zipIS = ZipInputStream(BufferedInputStream(FileInputStream(File(zipFile.getPath()))))
        } catch (e: FileNotFoundException) {
            return newError("FileNotFoundException, zipFile=$zipFile")
        }

        try {
            var bytesIn: Int
            // One 8192-byte buffer is reused for every entry.
            val readBuffer = ByteArray(8192)

            while (true) {
                val entry = zipIS.nextEntry?: break
                val inFileName = entry.name
                val outFileName = fileExtractedCallback.invoke(inFileName)
                if (outFileName == null) break
                val outFile = FsFile(dstDir.getPath(), outFileName)
                // Canonical paths resolve ".." and symlinks before comparison, e.g. dstDir "/d"
                // with outFileName "../e" resolves to "/e", which lacks the prefix "/d/" and is
                // rejected.
                if (!isInsideDir(File(FileIo.stripFileScheme(dstDir.getPath() + File.separator)), outFile.file)) {
                    return newError("entry outside of destination dir, outFileName=$outFileName")
                }
                // Existing files are never overwritten; the first collision ends the whole
                // extraction with an error.
                if (outFile.exists()) {
                    return newError("file already exists, outFileName=$outFileName")
                }

                Log2.i("unzipping, inFileName=$inFileName, outFileName=$outFileName")
                val fOut = FileOutputStream(outFile.file)

                try {
                    // read returns -1 at the end of the current entry, not of the archive, so this
                    // loop copies exactly one entry.
                    while ((zipIS.read(readBuffer).also { bytesIn = it }) != -1) {
                        fOut.write(readBuffer, 0, bytesIn)
                    }
                } finally {
                    fOut.close()
                }

            }

            //success

        } catch (e: FileNotFoundException) {
            // Also reached when an output file cannot be created, e.g. an entry inside a subfolder
            // whose directory does not exist under dstDir.
            return newError("FileNotFoundException2, zipFile=$zipFile")
        } catch (e: IOException) {
            return newError("ioException\ne...\n     ${Log2.getStackTraceString(e)}\n     ".trimIndent())
        } finally {
            // Closing the zip stream also closes the file stream beneath it. A failure here is
            // ignored because the result is already decided.
            try {
                zipIS.close()
            } catch (ignore: IOException) {
            }

        }
        return null
    }

    fun readEntryBytes(zipFile: FsFile, fileName: String): ByteArray? {
        val zipStream = zipFile.openInputStream() ?: return null
        val result = try {
            ZipInputStream(zipStream).use { zis ->
                // find the target entry
                var entry = zis.nextEntry
                // Names are compared in full, including any folder, e.g. "data/a.json".
                while (entry != null && entry.name != fileName) {
                    entry = zis.nextEntry
                }

                if (entry == null) {
                    // did not find
                    null
                } else {
                    // readBytes reads to the end of the matched entry only, not the rest of the
                    // archive.
                    zis.readBytes()
                }
            }
        } catch (e: IOException) {
            return null
        }
        return result
    }

    fun readEntryFromFile(zipFile: FsFile, fileName: String): FileLoadResult {
        var zipStream: FileInputStream? = null
        var rsError: RsError? = null
        try {
            zipStream = FileInputStream(zipFile.file)
        } catch (e: IOException) {
            rsError = RsError("error", Strings.translate("Error"), e.message)
        } catch (e: SecurityException) {
            rsError = RsError("error", Strings.translate("Error"), e.message)
        }
        if (zipStream == null) return FileLoadResult(null, rsError)
        return findEntryText(zipStream, fileName)
    }

    fun readEntryFromUri(url: String, fileName: String): FileLoadResult {
        val uri = Uri.parse(url)
        var zipStream: InputStream? = null
        var rsError: RsError? = null
        try {
            // If the resolver returns null without throwing, the result carries neither text nor
            // error.
            zipStream = ActivityProvider.getContext().contentResolver.openInputStream(uri)
        } catch (e: IllegalArgumentException) {
            val crashReporting = CrashReporting
            crashReporting.setStringKey("url", url)
            crashReporting.recordException(e)
            rsError = newError(e.message)
        } catch (e: SecurityException) {
            val es = e.message
            // A message starting with "Permission Denial" becomes a distinct "storageAccessDenied"
            // error with the raw message kept in internalDetails. Other security failures become
            // the generic error.
            if (es != null && es.startsWith("Permission Denial")) {
                rsError = RsError("storageAccessDenied", Strings.translate("Storage access denied"))
                rsError.internalDetails = es
            } else {
                rsError = newError(es)
            }
        } catch (e: IOException) {
            rsError = newError(e.message)
        } catch (e: IllegalStateException) {
            rsError = newError(e.message)
        }

        if (zipStream == null) return FileLoadResult(null, rsError)

        return findEntryText(zipStream, fileName)
    }

    /**
     * Returns the text of the first entry whose name matches exactly, and closeEntry skips the
     * unread remainder of each non-matching entry. If no entry matches, the result has null text
     * and a null error. The finally block closes the stream even on the early return.
     */
    private fun findEntryText(zipStream: InputStream, fileName: String): FileLoadResult {
        var rsError: RsError? = null
        try {
            val zipInputStream = ZipInputStream(zipStream)
            var ze: ZipEntry? = zipInputStream.nextEntry
            while (ze != null) {
                if (ze.name == fileName) {
                    val text = FileUtils.readText(zipInputStream)
                    return FileLoadResult(text, null)
                }
                zipInputStream.closeEntry()
                ze = zipInputStream.nextEntry
            }
        } catch (e: IOException) {
            rsError = RsError("error", Strings.translate("Error"), e.message)
        } finally {
            FileUtils.closeQuietly(zipStream)
        }

        return FileLoadResult(null, rsError)
    }

    /**
     * Appending the separator keeps a sibling with a shared prefix outside, e.g. "/data/out2/x"
     * does not start with "/data/out/".
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        val dirPath = dir.canonicalPath
        val prefix = if (dirPath.endsWith(File.separator)) dirPath else dirPath + File.separator
        return file.canonicalPath.startsWith(prefix)
    }

    /**
     * Generic failures share the code "error" and the translated title "Error", and carry the
     * message as detail.
     */
    private fun newError(message: String?): RsError {
        return RsError("error", Strings.translate("Error"), message)
    }
}
