/*
 * Copies one landscape file, given by a content URI, into app storage and exposes where it landed
 * as the task result. doRun calls performImport, which names the copy after the cached display
 * name or a timestamp, then writes into the IMPORTED document directory or a disk folder,
 * depending on LandscapeStorage2.isSafAvailable. Failures are posted to the thread controller as
 * errorFinish, and the result stays null.
 */
package app.landscape.transfer

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import app.documents.ThumbnailCache
import app.core.ActivityProvider.ActivityContext
import app.core.Log2
import java.io.File
import java.io.IOException
import i18n.Strings
import landscape.repo.LandscapeMigrationHelper
import rs.lib.mp.RsError
import rs.lib.mp.file.FileUtils
import rs.lib.mp.task.ResultTask
import app.storage.LandscapeStorage2
import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.saf.LandscapeStorage.StorageDirType
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

class LandscapeImportTask(sourceUriString: String) : ResultTask<String>() {
    private val uri: Uri = Uri.parse(sourceUriString)
    private var resultPath: String? = null

    override val result: String?
        get() = resultPath

    init {
        name = "LandscapeImportTask, url=$uri"
    }

    private fun getAppContext() : Context = ActivityContext.get()

    /**
     * A null error does nothing, so the closing reportError(null) is a no-op on success.
     */
    private fun reportError(rsError: RsError?) {
        if (rsError == null) return
        threadController.post { errorFinish(rsError) }
    }

    private fun performImport() {
        val scheme = uri.scheme
        Log2.info("LandscapeImportTask", "performImport: $uri")
        // Any other scheme, such as file or http, is rejected with an error.
        if (ContentResolver.SCHEME_CONTENT == scheme) {
            try {
                val inputStream = checkNotNull(getAppContext().contentResolver.openInputStream(uri))
                val url = uri.toString()
                val metaInfo = ThumbnailCache.getInfoSafe(url)
                // The name is used only when it ends in ".yla": "hill.yla" gives "hill"; otherwise
                // a name like "land_<millis>" is made.
                var landName = if (metaInfo != null && metaInfo.name?.isNotEmpty() == true && metaInfo.name?.endsWith(".yla") == true) {
                    metaInfo.name!!.replace(".yla", "")
                } else {
                    "land_" + System.currentTimeMillis()
                }
                if (LandscapeStorage2.isSafAvailable()) {
                    val landDir = YoStorage.landscapeStorage.findOrCreateDir(StorageDirType.IMPORTED)
                        ?: throw IOException("Unable to open imported directory")
                    var fileName = "$landName.yla"
                    // On a clash the timestamp is appended: "hill.yla" becomes
                    // "hill_<millis>.yla".
                    if (landDir.findFile(fileName) != null) {
                        fileName = landName + "_" + System.currentTimeMillis() + ".yla"
                    }
                    val file = landDir.createFile("application/yowindow", fileName)
                    if (file == null) {
                        val message = "Problem creating file $fileName in storage"
                        reportError(RsError("error", message))
                        return
                    }
                    // checkNotNull throws IllegalStateException on a null stream, which neither
                    // catch block below handles.
                    val outputStream = checkNotNull(getAppContext().contentResolver.openOutputStream(file.uri, "w"))
                    FileUtils.copyStream(inputStream, outputStream)
                    this.resultPath = file.uri.toString()
                } else {
                    val storageDir = Disk.getStorageDir(4)
                    landName = LandscapeMigrationHelper.nextFreeName(landName, storageDir)
                    val file = File(storageDir.getPath(), landName)
                    // Creates the parent folder of the landscape file, then
                    // saves into it.
                    file.parentFile?.mkdirs()
                    // A false result is reported as an error and resultPath stays null.
                    var ok = FileUtils.saveStreamToFile(inputStream, checkNotNull(file.parentFile), file.name)
                    Log2.info("LandscapeImportTask", "performImport: ok=$ok, path=${file.absolutePath}")
                    if (!ok) {
                        val message = "Problem saving file path=${uri.path}"
                        reportError(RsError("error", message))
                        return
                    }
                    this.resultPath = "file://" + file.absolutePath
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // Uses the localized "Error" string as the message, with the exception text as
                // detail.
                reportError(RsError("error", Strings.get("Error"), e.message))
                return
            } catch (e: SecurityException) {
                e.printStackTrace()
                val message = "Permission denied\nurl=$uri"
                reportError(RsError("error", message))
                return
            }
        } else {
            reportError(RsError("error", "Unknown uri scheme $scheme"))
            return
        }
        reportError(null)
    }

    override fun doRun() {
        performImport()
    }

    companion object
}
