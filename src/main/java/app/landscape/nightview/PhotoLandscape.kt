/*
 * Loads a photo landscape for a URL as a chain of tasks that all hang off one composite
 * `preloadTask`. `addPreloadTasks` creates that composite around a deferred build of the main
 * task: an optional cache delete, then a manifest load. For remote URLs the composite is scheduled
 * behind a delay. When the manifest loads, `mainListener` refreshes expiry and server-version
 * bookkeeping for remote info. `syncListener` then appends a sync task to the same composite, and
 * `preloadListener` installs the resulting info and has `viewSwitcher` add view preloads to it.
 * The listeners rely on `preloadTask` being set, and `doDispose` cancels and clears it.
 */
package app.landscape.nightview

import app.log3.AppLog
import app.core.Clock
import app.core.DebugFlags
import landscape2.Landscape
import landscape2.LandscapeDeleteTask
import landscape2.RemoteLandscapeLoadTask
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.file.FsFile
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.DeferredTask
import rs.lib.mp.task.DelayedTask
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import app.telemetry.Analytics
import app.telemetry.CrashReporting
import app.time.TimeUtils
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer

class PhotoLandscape(url: String) : Landscape() {
    val url: String = url
    private lateinit var glInfo: LandscapeInfo
    val viewSwitcher = DayNightViewSwitcher()
    var isSynced: Boolean = false
        private set

    private var preloadTask: CompositeTask? = null

    /**
     * Ignores failed loads and disposed landscapes. When the collection has no info for the loaded
     * id, it records a crash report with the URL and id instead of throwing.
     */
    private val mainListener: Task.OnFinishCallback = object : Task.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            val loadTask = event.task as LandscapeManifestLoadTask
            if (!loadTask.isSuccess) {
                return
            }
            if (isDisposed) {
                return
            }
            val info = LandscapeInfoCollection.getOrNull(loadTask.landscapeId)
            if (info == null) {
                val errorReporter = CrashReporting.ErrorReporter
                errorReporter.setStringKey("url", url)
                errorReporter.setStringKey("loadTask.getLandscapeId()", loadTask.landscapeId)
                errorReporter.recordException(IllegalStateException("info is null"))
                return
            }
            val id = info.id ?: error("Required value was null.")
            // Only remote landscapes get an expiry refresh and a server check, and their changes
            // are persisted for both the info and the collection.
            if (LandscapeInfo.isRemote(id)) {
                setFilesExpiration(info)
                checkServerVersion(info)
                info.apply()
                LandscapeInfoCollection.apply()
            }
        }
    }

    /**
     * Runs when the deferred main task finishes. A fresh `LandscapeInfo` is built from the URL,
     * and its sync task is appended to the live composite so preloading continues inside it.
     */
    private val syncListener: Task.OnFinishCallback = object : Task.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (!event.task.isSuccess) {
                return
            }
            isSynced = true
            val url = url
            glInfo = LandscapeInfo(url)
            val syncToMainTask = glInfo.syncToMainInfo()
            syncToMainTask.onFinishCallback = preloadListener
            (preloadTask ?: error("Required value was null.")).add(syncToMainTask)
        }
    }

    /**
     * Both `check` calls throw `IllegalStateException` if the synced info or its default view
     * lacks a manifest, so `setInfo` is reached only with complete manifests.
     */
    private val preloadListener: Task.OnFinishCallback = object : Task.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (!event.task.isSuccess) {
                return
            }
            check(glInfo.hasManifest)
            check(glInfo.getDefaultView().hasManifest) { "glInfo.defaultView Manifest missing" }
            setInfo(glInfo)
            viewSwitcher.preloadViews(preloadTask ?: error("Required value was null."))
        }
    }

    init {
        rootPart.addChild(viewSwitcher)
    }

    /**
     * Checks at most once per interval of 86400000 ms, or 60000 ms under `DebugFlags.WEBCAM_TEST`.
     * For example, with lastCheck 1000000 and now 86500000, the sum 87400000 is not exceeded, so
     * nothing runs. The timestamp is stored before the load starts, so calls within the interval
     * skip it.
     */
    private fun checkServerVersion(info: LandscapeInfo) {
        val id = info.id
        var now = TimeUtils.currentGmt()
        var lastCheck = info.serverVersionCheckTimestamp
        val isWebCurator = DebugFlags.WEBCAM_TEST
        if (LandscapeInfo.isRemote(id) && (TimeUtils.isUnset(lastCheck) || now > lastCheck + (if (isWebCurator) 60000L else 86400000L))) {
            AppLog.i("CheckLandscapeServerVersion for $id")
            Analytics.logEvent("check_photo_server_version", null)
            info.serverVersionCheckTimestamp = now
            RemoteLandscapeLoadTask(id).start()
        }
    }

    private fun setFilesExpiration(info: LandscapeInfo) {
        var expiration = info.filesExpirationGmt
        val id = info.id
        // The value read above is discarded, and expiry becomes now plus 604800000 ms, which is
        // seven days.
        expiration = TimeUtils.currentGmt() + 7 * 24 * 3600L * 1000L
        info.filesExpirationGmt = expiration
    }

    private fun buildMainTask(): CompositeTask {
        // Must run on the `Clock` thread. Looks up the info by URL or registers a new one in the
        // collection.
        Clock.getThread().assertThread()
        val result = CompositeTask()
        result.name = "PhotoLandscape.mainTask()"

        val url = url
        val info = LandscapeInfoCollection.getOrNull(url) ?: LandscapeInfo(url).also { LandscapeInfoCollection.put(it) }
        // With a redownload pending, an existing cache directory is deleted first. If the
        // directory is absent, there is nothing to delete, so the flag is cleared at once.
        if (info.isRedownloadPending) {
            val id = LandscapeServer.parseShortId(url)
            val path = LandscapeServer.resolveCachePath(id)
            if (FsFile(path).exists()) {
                val deleteTask = LandscapeDeleteTask(url)
                result.add(deleteTask, false, "successive")
                deleteTask.onFinishSignal.addListener(RedownloadListener(deleteTask, info))
            } else {
                info.isRedownloadPending = false
                info.apply()
                LandscapeInfoCollection.apply()
            }
        }
        val task = LandscapeManifestLoadTask(this.url)
        task.onFinishCallback = mainListener
        // Added as "successive", so the manifest load follows any delete task.
        result.add(task, false, "successive")
        return result
    }

    companion object {
    }

    // Clears the redownload flag once the delete task has succeeded.
    class RedownloadListener(private val deleteTask: LandscapeDeleteTask, info: LandscapeInfo) : ObjectEventListener<Any> {
        private val info: LandscapeInfo = info

        /**
         * The flag is cleared only when the delete succeeded. After a failure it stays set, so a
         * later build tries the delete again.
         */
        fun onRedownloadFinished(value: TaskEvent) {
            if (deleteTask.isSuccess) {
                info.isRedownloadPending = false
                info.apply()
                LandscapeInfoCollection.apply()
            }
        }

        override fun onEvent(e: Any) {
            val value = e as TaskEvent
            onRedownloadFinished(value)
        }
    }

    /**
     * Cancels an unfinished preload and drops the reference before the base disposal runs.
     */
    override fun doDispose() {
        val task = this.preloadTask
        if (task != null) {
            if (!task.isFinished) {
                task.cancel()
            }
            this.preloadTask = null
        }
        super.doDispose()
    }

    override fun doInit() {
        viewSwitcher.init2()
    }

    override fun addPreloadTasks(parent: CompositeTask) {
        val preloadTask = CompositeTask()
        // `DeferredTask` postpones `buildMainTask` until the task runs on the `Clock` thread, so
        // the info lookup reflects state at that time.
        val myLoadTask = DeferredTask(Clock.getThread(), object : TaskBuilder {
                override fun build(): Task {
                    return buildMainTask()
                }
            })
        val myLoadTask2 = myLoadTask
        myLoadTask2.onFinishCallback = syncListener
        preloadTask.add(myLoadTask)
        preloadTask.name = "PhotoLandscape.myLoadTask, uri=" + url
        val task = preloadTask
        // Registers the composite with this landscape only once it actually starts.
        task.onStartSignal.add(ObjectEventListener<Any?> { addTask(task) })
        val parent1 = parent
        // Remote landscapes start loading after a delay.
        var task2: Task = preloadTask
        task2 = if (LandscapeInfo.isRemote(this.url)) DelayedTask(2000L, preloadTask) else task2
        parent1.add(task2, false, "successive")
        preloadTask.name = "PhotoLandscape.myPreloadTask, uri=" + url
        // The stored reference is the inner composite, not the `DelayedTask` wrapper, so listeners
        // append to and dispose cancels the real work.
        this.preloadTask = preloadTask
    }

    override fun toString(): String {
        // Falls back to the URL when there is no info or the manifest has no name.
        val info = this.info
        if (info == null || info.manifest.name == null) {
            return url
        }
        return info.manifest.name!!
    }
}
