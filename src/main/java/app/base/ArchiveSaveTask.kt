/*
 * Builds a shareable archive of a landscape as a background task and exposes the resulting file.
 * When initialised, ArchiveSaveTask adds one child ArchiveTask. Its run creates a
 * LandscapeArchiveSaver, whose getOutputName writes the landscape's photo and mask through
 * writeToZip into a new ".yla" temp file in the activity's cache directory. The child keeps that
 * file as its result, and the finish listener copies it into archiveFile, so archiveFile can be
 * read only after the child finishes.
 */
package app.base

import android.net.Uri
import app.core.ActivityProvider
import app.core.Clock
import app.core.Log2
import photo.PhotoLandscapeHelper
import rs.lib.mp.task.ArchiveTask
import rs.lib.mp.task.CompositeTask
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File
import java.io.FileOutputStream

class ArchiveSaveTask(val landscapeInfo: LandscapeInfo) : CompositeTask() {
    /**
     * Null until the child task finishes, and still null if writing the archive threw.
     */
    var archiveFile: File? = null

    override fun doInit() {
        val task = object : ArchiveTask() {
            private var file: File? = null

            override fun doRun() {
                val saver = LandscapeArchiveSaver(landscapeInfo)
                // Errors are logged and swallowed, so the task still finishes; saver.archiveFile
                // is then null, because it is assigned only after writeToZip and flush return.
                try {
                    saver.getOutputName()
                } catch (e: Exception) {
                    Log2.info("AuthorLandscape", "save error!!!")
                    Log2.exception(e)
                }
                setResultFile(saver.archiveFile)
            }

            override fun resultFile(): File? {
                return file
            }

            fun setResultFile(resultFile: File?) {
                file = resultFile
            }
        }
        task.onFinishSignal.listen {
            archiveFile = task.resultFile()
            Log2.info("AuthorLandscape", "landscape archive saved to " + task.resultFile())
        }
        add(task)
    }
}

private class LandscapeArchiveSaver(landscapeInfo: LandscapeInfo) :
    LandscapeExporter(landscapeInfo, "AuthorLandscape.LandscapeArchiveSaver", null) {
    var archiveFile: File? = null
        private set

    override fun getOutputName(): String? {
        val cacheDir = ActivityProvider.activityContext.cacheDir
        // createTempFile inserts a unique part between prefix and suffix, so two saves with the
        // same timestamp still get different files.
        val archive = File.createTempFile("shared_" + Clock.timestamp(), ".yla", cacheDir)
        Log2.info("AuthorLandscape", "saving arhive to " + archive.absolutePath)
        val os = FileOutputStream(archive)
        // The landscape id is parsed as a URI, and both the photo.jpg and mask.png entries are
        // opened from that same source.
        val photoSource = PhotoLandscapeHelper.openSource(Uri.parse(landscapeInfo.id), "photo.jpg")
        val maskSource = PhotoLandscapeHelper.openSource(Uri.parse(landscapeInfo.id), "mask.png")
        writeToZip(os, photoSource, maskSource)
        os.flush()
        archiveFile = archive
        return archive.absolutePath
    }
}
