/*
 * Checks whether a remote landscape's manifest on the server is newer than the local copy. Init
 * rejects non-remote ids and starts a JSON download of the landscape's `landscape.ywlj` file as a
 * child task. When the download succeeds, a finish callback compares versions. If the server is
 * ahead, the local info is flagged for re-download and applied.
 */
package landscape2

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.telemetry.CrashReporting
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

class RemoteLandscapeLoadTask(private val landscapeId: String) : CompositeTask() {
    private fun startDownload() {
        val shortId = LandscapeServer.parseShortId(landscapeId)
        val uri = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj")
        val task = JsonDownloadTask(uri)
        task.onFinishCallback = DownloadFinishListener(task, this)
        add(task, false, "successive")
    }

    // Marks the landscape for re-download when the server manifest is newer.
    private fun checkManifestVersion(manifest: JsonObject) {
        // A manifest without `version` counts as version 1. With local 2 and remote 3 the flag is
        // set; with equal versions nothing changes.
        val remoteVersion = JsonUtils.getIntOrDefault(manifest, "version", 1)
        // Expects info for this id to be registered already; the cast fails on null.
        val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        val localVersion = info.manifest.version
        if (localVersion < remoteVersion) {
            info.isRedownloadPending = true
            info.apply()
        }
    }

    override fun doInit() {
        super.doInit()
        // The id is recorded as a crash key before throwing, so the report shows which id was
        // rejected.
        if (!LandscapeInfo.Companion.isRemote(landscapeId)) {
            CrashReporting.setStringKey("landscapeId", landscapeId)
            throw IllegalStateException("Only remote landscapes expected")
        }
        startDownload()
    }

    private class DownloadFinishListener(private val task: JsonDownloadTask, private val owner: RemoteLandscapeLoadTask) : Task2.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            // Failed downloads are ignored, leaving the local info untouched.
            if (!task.isSuccess) {
                return
            }
            owner.checkManifestVersion(task.json as JsonObject)
        }
    }
}
