/*
 * Builds a share intent for a landscape as a composite task that runs in two stages. doInit adds a
 * child task that checks whether the landscape id names a directory. When that child finishes,
 * shareByType either builds an intent straight from the landscape info, or adds an ArchiveSaveTask
 * and wraps the resulting archive file in a file-provider share intent. shareIntent stays null
 * until one of these paths sets it, so its value is meaningful only once the composite task has
 * finished.
 */
package app.debug

import android.content.Intent
import app.base.ArchiveSaveTask
import app.imagesource.ShareIntents
import app.core.ActivityProvider
import app.core.Log2
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ResultTask
import photo.PhotoLandscapeHelper
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File

class LandscapeShareTask(val landscapeInfo: LandscapeInfo) : CompositeTask() {
    /**
     * Set by prepareLandscapeShare or prepareFileShare; it stays null if the archive stage yields
     * no file.
     */
    var shareIntent: Intent? = null
        private set

    private fun createDirCheckTask(): ResultTask<Boolean> {
        return object : ResultTask<Boolean>() {
            private var value = false

            override fun doRun() {
                setResult(PhotoLandscapeHelper.isLandscapeDirectory(landscapeInfo.id))
            }

            override val result: Boolean get() {
                return value
            }

            fun setResult(result: Boolean) {
                this.value = result
            }
        }
    }

    private fun prepareLandscapeShare() {
        shareIntent = ShareController.createShareIntent(
            ActivityProvider.ActivityContext.get(),
            landscapeInfo
        )
    }

    /**
     * Runs from the directory check's finish listener; the archive branch adds a further child
     * task, so the composite task finishes only after the archive is saved.
     */
    internal fun shareByType(isDirectory: Boolean) {
        Log2.d("AuthorLandscape", "sharing landscape type isDir=$isDirectory")
        if (!isDirectory) {
            prepareLandscapeShare()
            return
        }
        // Directory landscapes are archived first and shared as a file
        val task = ArchiveSaveTask(landscapeInfo)
        task.onFinishSignal.addListener {
            // If the archive task finished without a file, no intent is built and shareIntent
            // stays null.
            val archiveFile = task.archiveFile ?: return@addListener
            prepareFileShare(archiveFile)
        }
        add(task)
    }

    internal fun prepareFileShare(archive: File) {
        shareIntent = ShareIntents.createShareIntent(
            ShareIntents.createFileBundle(
                ActivityProvider.ActivityContext.get(),
                archive,
                "yo.app.fileprovider"
            )
        )
    }

    override fun doInit() {
        val msg = createDirCheckTask()
        msg.onFinishSignal.addListener {
            shareByType(msg.result == true)
        }
        add(msg)
    }
}
