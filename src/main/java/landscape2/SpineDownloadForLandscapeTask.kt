package landscape2

import app.download.FileDownloadTask
import java.io.File
import rs.lib.mp.file.StoragePaths
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.DeferredTask
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent

/**
 * Loads spine skeletons that a landscape keeps on the appdata server: the zip at [zipUrl] is
 * downloaded into the landscape's local folder (an earlier download of the same zip is reused),
 * then its atlas [atlasName] and skeletons [skelNames] are read from it by a [SpineLoadTask] on the
 * renderer's thread. A [version] other than 0 is sent with the url, so a new version is fetched
 * past any cache. On success [obj] holds the loaded skeletons.
 */
class SpineDownloadForLandscapeTask(
    val landscape: Landscape,
    private val atlasName: String,
    private val skelNames: Array<String>,
    private val zipUrl: String,
    private val version: Int
) : CompositeTask() {
    var obj: SpineObject? = null
        private set

    private var loadTask: DeferredTask? = null

    override fun doInit() {
        name = "SpineDownloadForLandscapeTask, zipUrl=$zipUrl"
        val dirPath = StoragePaths.getFilesDirPath() + "/appdata/" + landscape.getDirectoryPath()
        val zipFile = File(dirPath, zipUrl.substringAfterLast('/'))
        if (!zipFile.exists()) {
            val url = if (version != 0) "$zipUrl?$version" else zipUrl
            add(FileDownloadTask(url, dirPath), false, "successive")
        }
        val renderer = landscape.getRenderer()
        val task = DeferredTask(renderer.threadController, TaskBuilder {
            SpineLoadTask(renderer, zipFile.path, atlasName, skelNames)
        })
        add(task, false, "successive")
        loadTask = task
    }

    override fun doFinish(e: TaskEvent) {
        if (isSuccess) {
            obj = (loadTask?.target as SpineLoadTask?)?.obj
        }
        loadTask = null
        super.doFinish(e)
    }
}
