package yo.lib.mp.model.landscape

import app.time.TimeUtils
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.file.DownloadParams
import rs.lib.mp.file.FsFile
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.core.Log2

class LandscapeManifestLoadTask(val landscapeId: String) : CompositeTask() {

    /**
     * Copied from the download task when it finishes, before the disk task is added, so
     * onManifestLoaded sees the final value.
     */
    var wasDownloaded = false

    override fun doInit() {
        super.doInit()
        load(false)
    }

    override fun doRetry(manual: Boolean) {
        if (!LandscapeInfo.isLocal(landscapeId)) {
            val dirPath = composeLandscapeDirUrl().substring(7)
            val dir = FsFile(dirPath)
            if (dir.exists()) {
                dir.delete()
            }
        }
        load(manual)
    }

    private fun load(manual: Boolean) {
        if (LandscapeInfo.isLocal(landscapeId)) {
            addDiskLoadTask(landscapeId)
            return
        }
        if (LandscapeInfo.isContentUrl(landscapeId)) {
            addDiskLoadTask(landscapeId)
            return
        }
        val data = LandscapeServer.parseShortId(landscapeId)
        val url = LandscapeServer.resolvePhotoFileUrl(data, LandscapeInfo.MANIFEST_FILE_NAME)
        val downloadTask = DownloadParams(url, FsFile(LandscapeServer.resolveCachePath(data)))
        downloadTask.manual = manual
        downloadTask.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                wasDownloaded = downloadTask.wasDownloaded
                // A failed download adds no disk task, so no manifest is read for this attempt.
                if (!downloadTask.isSuccess) return
                afterDownload()
            }
        }
        add(downloadTask, false, "successive")
    }

    private fun afterDownload() {
        addDiskLoadTask(composeLandscapeDirUrl())
    }

    private fun composeLandscapeDirUrl(): String {
        val data = LandscapeServer.parseShortId(landscapeId)
        val path = LandscapeServer.resolveCachePath(data)
        val dir = FsFile(path)
        return "file://${dir.getPath()}"
    }

    private fun addDiskLoadTask(s: String) {
        val task = LandscapeManifestDiskLoadTask(s)
        task.onFinishSignal.add(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                if (!task.isSuccess) {
                    Log2.info("LandscapeManifestLoadTask.onFinish, error=" + task.error)
                    return
                }
                // A successful disk task always has a result, because a null parse result ends in
                // errorFinish.
                val result = task.getResult() ?: throw IllegalStateException("Required value was null.")
                onManifestLoaded(result, task.parentUrl)
            }
        })
        add(task, false, "successive")
    }

    private fun onManifestLoaded(manifest: LandscapeManifest, sourceUrl: String) {
        var info = LandscapeInfoCollection.getOrNull(landscapeId)
        if (info == null) {
            info = LandscapeInfo(landscapeId)
            LandscapeInfoCollection.put(info)
        }
        info.setManifest(manifest)
        // setManifest is expected to give the default view its manifest; otherwise loading fails
        // here.
        if (!info.getDefaultView().hasManifest) throw IllegalStateException("info.defaultView Manifest missing")
        val isFileLocal = sourceUrl.startsWith("file://")
        if (isFileLocal) {
            info.localPath = sourceUrl.replace("file://", "")
        } else if (sourceUrl.startsWith("assets://")) {
            info.localPath = sourceUrl.replace("assets://", "")
        }
        // Only a manifest that was actually downloaded in this load updates the check timestamp.
        if (wasDownloaded) {
            info.serverVersionCheckTimestamp = TimeUtils.now()
        }
    }
}
