/*
 * Saves a photo landscape as a coroutine task through one of two exporters picked at construction.
 * The exporter is a file saver for a chosen directory index or a document saver when SAF storage
 * is ready. doStart gives the manifest a default horizon level if it lacks one, then hands off to
 * the base start. doRun asks the exporter for its output name and fails the task when the exporter
 * reports it could not keep the source. On success, doFinish writes that path to the landscape
 * info unless the photo was marked as a placeholder.
 */
package app.bitmap.backup

import android.content.Context
import app.base.DocumentStorageSaver
import app.base.FileStorageSaver
import app.base.LandscapeExporter
import app.log2.AppLogger
import app.storage.LandscapeStorage2
import app.core.Clock
import photo.PhotoData
import photo.PhotoLandscapeHelper
import v4.AppContext
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

class SaveLandscapeTask(selectedDirIndex: Int, private val photoData: PhotoData, name: String?) :
    CoroutineTask(Clock.getDefault()) {
    private val notifier: PhotoLandscapeHelper
    private val saver: LandscapeExporter
    private var savedPath: String? = null
    private var overwrite = false

    init {
        val saver: LandscapeExporter
        // Any nonzero index is passed straight to the file saver. Index 0 falls through to the SAF
        // checks, which pick a document saver or a file saver with a fixed index.
        if (selectedDirIndex != 0) {
            saver = FileStorageSaver(selectedDirIndex, photoData, name)
        } else if (LandscapeStorage2.isSafAvailable()) {
            if (YoStorage.landscapeStorage.isInitialized()) {
                // Only this branch sets the placeholder flag, and doFinish reads it later to skip
                // recording a local path.
                photoData.setPlaceholder(true)
                saver = DocumentStorageSaver(photoData, name)
            } else {
                saver = FileStorageSaver(6, photoData, name)
            }
        } else {
            saver = FileStorageSaver(1, photoData, name)
        }
        this.saver = saver
        // Reads overwrite while it is still false; setOverwrite passes later values on to the
        // saver.
        saver.enabled = overwrite
        val context: Context = AppContext.Companion.get().getContext()
        this.notifier = PhotoLandscapeHelper(context)
    }

    fun setOverwrite(value: Boolean) {
        overwrite = value
        saver.enabled = value
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        AppLogger.logInfo("SaveLandscapeTask", "onPostExecute: result=%s", this.savedPath)
        // Any failure, including the errorFinish raised in doRun, leaves the info's localPath
        // unchanged.
        if (!isSuccess()) {
            return
        }
        if (!this.photoData.getPlaceholder()) {
            this.photoData.landscapeInfo?.localPath = this.savedPath
        }
    }

    override fun doRun() {
        AppLogger.logInfo("SaveLandscapeTask", "doInBackground")
        val startTime = System.currentTimeMillis()
        // The output name is stored before the preserveSource check, so it is logged in doFinish
        // even when the save failed.
        this.savedPath = this.saver.getOutputName()
        if (!this.saver.preserveSource) {
            errorFinish(RsError("SaveError", "Error saving landscape"))
        }
        val t = System.currentTimeMillis() - startTime
        AppLogger.logInfo("SaveLandscapeTask", "doInBackground: finished in %d ms", t)
    }

    override fun doStart() {
        // checkNotNull throws IllegalStateException when the photo has no landscape info, before
        // anything is started.
        val info = checkNotNull(photoData.landscapeInfo)
        val manifest = info.manifest
        val view = manifest.defaultView
        if (!view.isHorizonLevelSet()) {
            // Fills in a default horizon level only when none is set, so existing levels are kept.
            // The info's manifest is sealed, so the level goes into a copy that replaces it.
            val copy = manifest.copy()
            copy.defaultView.setHorizonLevel(500)
            info.setManifest(copy)
        }
        // The horizon default is put in place before the base start runs.
        super.doStart()
    }

    companion object
}
