/*
 * Saves an edited photo landscape as a zip file in the local directory chosen by dirType.
 * getOutputName writes the zip to a temp file and renames the current landscape file to a ".old"
 * backup. It then moves the temp file to the target path and deletes the backup, and it renames
 * the backup back when the target is taken or the move fails. currentFile, backupFile and tempFile
 * are resolved once, while targetFile is recomputed on each access. The result is the target's
 * absolute path, or null on failure; debug builds rethrow exceptions as Error.
 */
package app.base

import android.graphics.Bitmap
import android.os.Build
import app.core.DebugFlags
import app.core.Log2
import app.imagesource.BitmapSource
import app.imagesource.ByteArraySource
import app.imagesource.ImageSource
import app.imagesource.SizeSource
import app.imagesource.UriSource
import app.imagesource.ZipEntrySource
import app.log2.AppLogger
import photo.PhotoData
import photo.PhotoLandscapeHelper
import app.telemetry.CrashReporting
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile

class FileStorageSaver(
    private val dirType: Int,
    val photoData: PhotoData,
    customLandscapeName: String?,
) : LandscapeExporter(checkNotNull(photoData.landscapeInfo), "FileStorageSaver", customLandscapeName) {
    private val currentFile by lazy {
        // The source photo's stored path is preferred; the result is null when neither landscape
        // info has a local path.
        val path = photoData.sourcePhoto?.landscapeInfo?.localPath ?: landscapeInfo.localPath
        if (path != null) File(path) else null
    }

    private val backupFile by lazy {
        // For a current file at /d/a the backup is /d/a.old.
        currentFile?.let { File(it.absolutePath + ".old") }
    }

    private val tempFile by lazy {
        // A stale temp file is deleted first, and check throws if that deletion fails.
        val file = helper.getFile(targetFile.name, 5)
        if (file.exists()) {
            AppLogger.logDebug("FileStorageSaver", "save: removing previous temp file")
            check(file.delete())
        }
        file
    }

    /**
     * This is recomputed on every access and is not cached. The label, with the landscape
     * extension, is preferred over the current file's name, and checkNotNull throws when neither
     * exists.
     */
    private val targetFile: File
        get() {
            val outputName = label?.let { PhotoLandscapeHelper.withLandscapeExtension(it) }
                ?: checkNotNull(currentFile?.name)
            return helper.getFile(outputName, dirType)
        }

    /**
     * Returns true when there is nothing to back up, and false when the rename fails. After a
     * successful rename the current path is free, so a target equal to the current file no longer
     * counts as existing.
     */
    private fun backupCurrentLandscapeFile(): Boolean {
        val it = currentFile ?: return true
        val file = File(it.absolutePath)
        val backup = backupFile ?: return false
        AppLogger.logDebug("FileStorageSaver", "backupCurrentLandscapeFile: " + backup.absolutePath)
        if (!file.renameTo(backup)) {
            AppLogger.logDebug("FileStorageSaver", "save: Can't save old file: " + targetFile)
            return false
        }
        return true
    }

    private fun restoreCurrentLandscapeFile() {
        val current = currentFile ?: return
        val backup = backupFile ?: return
        // A failed restore is only logged, which leaves the old content under the ".old" name.
        if (!backup.renameTo(current)) {
            AppLogger.logWarning("FileStorageSaver", "save: Can't restore old file: " + current)
        }
    }

    @Throws(IOException::class)
    private fun openPhotoSource(): ImageSource {
        // A source URI is required only when the photo is read from it, not from the current
        // file's "photo.jpg" entry.
        val sourceUri = photoData.sourceUri
        return if (photoData.hasSource()) {
            UriSource(context, checkNotNull(sourceUri))
        } else {
            val oldFile = currentFile ?: throw IOException("Failed to open old file")
            val file = ZipFile(oldFile.absolutePath)
            // !! throws NullPointerException when the current file has no photo.jpg entry.
            val entry = file.getEntry("photo.jpg")!!
            ZipEntrySource(entry, file)
        }
    }

    private fun deleteThumbnail() {
        // The thumbnail is found by the current file's name plus ".thumb_new2" in helper directory
        // 3, and a failed delete is only logged.
        val path = currentFile?.name ?: return
        val dir = helper.getDirectory(3)
        val it = File(dir, "$path.thumb_new2")
        if (it.exists()) {
            AppLogger.logDebug("FileStorageSaver", "save: deleting thumb %s", it.absolutePath)
            if (!it.delete()) {
                AppLogger.logDebug("FileStorageSaver", "save: Can't delete existing thumbnail!")
            }
        }
    }

    override fun getOutputName(): String? {
        AppLogger.logDebug("FileStorageSaver", "save")
        try {
            checkNotNull(targetFile.parentFile).mkdirs()
            deleteThumbnail()
            checkNotNull(tempFile.parentFile).mkdirs()
            val os = FileOutputStream(tempFile)
            val photoBytes = photoData.photoBytes
            val photoStreamSource: ImageSource = photoBytes?.let { ByteArraySource(it) } ?: openPhotoSource()
            AppLogger.logDebug("FileStorageSaver", "save: writing to %s", tempFile.absolutePath)
            AppLogger.logDebug("FileStorageSaver", "save: using photo bytes stream " + photoStreamSource)
            val maskSource: ImageSource = photoData.mask?.let { BitmapSource(it) }
                ?: run {
                    val photo: Bitmap = checkNotNull(photoData.photo)
                    SizeSource(photo.width, photo.height)
                }
            // The zip is written before the backup step, so an exception while writing leaves the
            // current file in place.
            writeToZip(os, photoStreamSource, maskSource)
            // The backup fails only on a rename failure, so the current file is still under its
            // name when null is returned here.
            if (!backupCurrentLandscapeFile()) {
                return null
            }
            // Saving over the current file passes, because the backup freed that path. Saving
            // under the name of another existing file restores the backup and throws, and the
            // catch below handles it.
            if (targetFile.exists()) {
                AppLogger.logDebug("FileStorageSaver", "save: file " + targetFile.getName() + " already exists")
                restoreCurrentLandscapeFile()
                throw IOException("File " + targetFile.getAbsolutePath() + " already exists")
            }
            AppLogger.logDebug("FileStorageSaver", "save: renaming temp file to " + targetFile.getAbsolutePath())
            // Files.move with REPLACE_EXISTING needs API 26; older versions use File.renameTo,
            // which reports failure as false instead of throwing.
            if (Build.VERSION.SDK_INT >= 26) {
                try {
                    val path = Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    Log2.print("result path: $path")
                } catch (e: IOException) {
                    AppLogger.logWarning("FileStorageSaver", "save: moving temp new file to gallery FAILED!")
                    restoreCurrentLandscapeFile()
                    return null
                }
            } else {
                if (!tempFile.renameTo(this.targetFile)) {
                    AppLogger.logWarning("FileStorageSaver", "save: moving temp new file to gallery FAILED!")
                    restoreCurrentLandscapeFile()
                    return null
                }
            }
            // The backup is removed only after the new file is in place; if the move fails it
            // is renamed back to the current name.
            backupFile?.let {
                AppLogger.logDebug("FileStorageSaver", "save: removing previous file")
                it.delete()
            }
            // The source URI is deleted only once the new file and the backup cleanup are done,
            // and only when enabled is set.
            if (enabled) {
                deleteUri(checkNotNull(photoData.sourceUri))
            }
            preserveSource = true
            return targetFile.absolutePath
        } catch (e: Exception) {
            AppLogger.logDebug("FileStorageSaver", "save: error - %s", e.message)
            e.printStackTrace()
            if (!DebugFlags.debug) {
                val cr = CrashReporting
                cr.setStringKey("photoData", photoData.toString())
                cr.recordException(e)
            }
            if (DebugFlags.debug) {
                throw Error(e)
            }
        }
        // Reached only in non-debug builds after a caught exception.
        return null
    }
}
