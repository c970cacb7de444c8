package landscape2

import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import rs.lib.mp.RsError
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.file.FilePurgeManager
import rs.lib.mp.file.FsFile
import rs.lib.mp.file.StoragePaths
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.DeferredTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import app.telemetry.CrashReporting

class SpriteTreeDownloadTask(val landscape: Landscape, val fileName: String, private val fileIndex: Int, dirUrl: String, dirPath: String) : SpriteTreeLoadTask(landscape.getRenderer()) {
    var version = 0
    private val baseDir: FsFile
    private var cacheDir: FsFile?
    private val zipUrlLazy = lazy {
        // Example: dirUrl "d", fileName "tree", fileIndex 2, version 5 gives "d/tree_2.zip?5". The
        // value is computed once, so version must be set before the first read.
        var url = dirUrl + '/' + this@SpriteTreeDownloadTask.fileName + '_' + this@SpriteTreeDownloadTask.fileIndex + ".zip"
        if (this@SpriteTreeDownloadTask.version != 0) url += "?" + this@SpriteTreeDownloadTask.version
        url
    }
    private val zipUrl: String
        get() = zipUrlLazy.value
    private var stageName: String? = null
    private var creationStack: RuntimeException? = null
    /**
     * Kept so that cancelling this task also cancels the running load on the clock thread.
     */
    private var mainThreadTask: DeferredTask? = null
    var stage = 2
    val loadEvent = EventDispatcher()

    init {
        // Construction must happen on the renderer thread.
        renderer.threadController.checkThread()
        val paths = StoragePaths
        baseDir = FsFile(paths.getFilesDirPath(), dirPath)
        val cacheDirPath = paths.getExternalCacheDirPath()
        cacheDir = if (cacheDirPath != null) FsFile(cacheDirPath, dirPath) else null
        // Debug builds capture the creation stack so a duplicate download can be reported with the
        // stack of the first one.
        if (DebugFlags.debug) {
            creationStack = RuntimeException()
            stageName = checkNotNull(renderer.stage).name
        }
        userCanRetryAfterError = true
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (DebugFlags.debug) {
            // The zip leaves the debug registry on every finish, including error and cancel, so a
            // later load of the same file is not reported.
            pendingTasks.remove(this.zipUrl)
        }
        if (isCancelled) {
            val mainThreadTask = this.mainThreadTask
            if (mainThreadTask != null && mainThreadTask.isRunning) {
                Log2.info("Before mainThreadTask.cancel()")
                mainThreadTask.cancel()
            }
        }
        this.mainThreadTask = null
    }

    override fun doInit() {
        this.name = "SpriteTreeDownloadTask(), " + this.zipUrl
        val stage = renderer.stage
        checkNotNull(stage) { "Required value was null." }
        if (DebugFlags.debug) {
            creationStack = RuntimeException()
            stageName = stage.name
            // Report when the same zip is already being loaded for the same renderer
            val pending = pendingTasks[this.zipUrl]
            // A duplicate counts only when the pending task has the same renderer hash; other
            // renderers may load the same zip at the same time.
            if (pending != null && pending.renderer.hashCode() == renderer.hashCode()) {
                val cr = CrashReporting.Companion
                cr.setStringKey("stageName", this.stageName)
                cr.setStringKey("zipUrl", this.zipUrl)
                cr.setBoolKey("pending.finished", pending.isFinished)
                cr.setBoolKey("pending.cancelled()", pending.isCancelled)
                cr.setStringKey("pending.error", "" + pending.error)
                cr.setIntKey("renderer.hash", renderer.hashCode())
                cr.setIntKey("pending.renderer.hash", pending.renderer.hashCode())
                val pendingStack = pending.creationStack
                if (pendingStack != null) cr.setStringKey("pending.stack", Log2.formatStackTrace(pendingStack, true))
                cr.recordException(IllegalStateException("BETA SpriteTreeDownloadTask launched for the same file in parallel"))
            }
            pendingTasks[this.zipUrl] = this
        }

        val factory: TaskBuilder = this.LoadTaskFactory()
        // The load tree is built lazily on the clock thread through the factory.
        val mainTask = DeferredTask(Clock.threadController(), factory)
        mainTask.name = "SpriteTreeDownloadTask.mainThreadTask, zipUrl=" + this.zipUrl
        mainTask.onFinishCallback = Task2.OnFinishCallback { _: TaskEvent ->
            if (!this.isCancelled && mainTask.isCancelled) {
                this.cancel()
            }
        }
        this.add(mainTask)
        this.mainThreadTask = mainTask
    }

    override fun doRetry(manual: Boolean) {
        this.error = null
        val mainThreadTask = this.mainThreadTask
        // A retry must not start while the previous inner task is still running, because two loads
        // would write the same spriteTree.
        check(!(mainThreadTask != null && mainThreadTask.isRunning)) { "mainThreadTask is running." }
        val factory: LoadTaskFactory = this.LoadTaskFactory()
        factory.manual = manual
        val retryTask = DeferredTask(Clock.threadController(), factory)
        retryTask.name = "SpriteTreeDownloadTask.doRetry().mainThreadTask, zipUrl=" + this.zipUrl
        this.add(retryTask)
        this.mainThreadTask = retryTask
    }

    override fun toString(): String {
        return super.toString() + ", zipUrl=" + this.zipUrl
    }

    inner class LoadTask(private val manual: Boolean) : CompositeTask() {
        private var mainTask: DeferredTask? = null

        override fun doInit() {
            this.name = "LoadTask(), fileName=" + this@SpriteTreeDownloadTask.fileName
            val cacheTask = this.createCacheLoadTask()
            if (cacheTask != null) {
                this.add(cacheTask)
            } else {
                this.addZipDownloadTask()
            }
        }

        override fun doStart() {
            super.doStart()
            this@SpriteTreeDownloadTask.loadEvent.dispatchEvent(null)
        }

        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            if (this.isSuccess) {
                val mainTask = this.mainTask
                checkNotNull(mainTask) { "Required value was null." }
                val diskTask = mainTask.target as SpriteTreeDiskLoadTask
                this@SpriteTreeDownloadTask.spriteTree = diskTask.spriteTree
                // A successful disk load with no tree is reported but not treated as a failure, so
                // spriteTree may still be null.
                if (spriteTree == null) {
                    val cr = CrashReporting.Companion
                    val error = diskTask.error
                    cr.setStringKey("diskLoadTask.error", error?.toString())
                    cr.setBoolKey("diskLoadTask.isSuccess", diskTask.isSuccess)
                    cr.setBoolKey("diskLoadTask.isStarted", diskTask.isStarted)
                    cr.recordException(IllegalStateException("spriteTree is null, while isSuccess"))
                }
            }
            this.mainTask = null
        }

        private val finishListener = Task2.OnFinishCallback { e: TaskEvent ->
            val task2 = e.getTask() as LandscapeFileDownload
            if (!task2.isSuccess) return@OnFinishCallback
            // The download may finish after the renderer is gone; disk loading then needs a live
            // renderer, so the task fails instead.
            if (renderer.isDisposed()) {
                errorFinish(RsError("error", "Error"))
                return@OnFinishCallback
            }
            val threadController = this@SpriteTreeDownloadTask.renderer.threadController
            // The disk load is built on the renderer thread, where the sprite tree must be
            // created.
            val mainTask = DeferredTask(threadController, object : TaskBuilder {
                override fun build(): Task2 {
                    val diskTask = SpriteTreeDiskLoadTask(renderer, task2.targetDir.getPath() + "/" + task2.fileName, stage)
                    diskTask.isReady = this@SpriteTreeDownloadTask.isReady
                    return diskTask
                }
            })
            this.add(mainTask)
            this.mainTask = mainTask
        }

        private fun createCacheLoadTask(): Task2? {
            // When the purge manager supplies a wait task, the download starts only after it
            // finishes.
            val task = FilePurgeManager.createTimeout() ?: return null
            task.onFinishCallback = object : Task2.OnFinishCallback {
                override fun onFinish(e: TaskEvent) {
                    this@LoadTask.startDownload()
                }
            }
            return task
        }

        private fun startDownload() {
            this.addZipDownloadTask()
        }

        private fun addZipDownloadTask() {
            FilePurgeManager.addWatchedTask(this)
            val task = LandscapeFileDownload(landscape,
                this@SpriteTreeDownloadTask.fileName, this@SpriteTreeDownloadTask.fileIndex)
            // Each archive is expected to contain a .png and a .bin named after fileName.
            task.files = listOf(fileName + ".png", fileName + ".bin")
            task.manual = this.manual
            task.onFinishCallback = this.finishListener
            this.add(task)
        }
    }

    private inner class LoadTaskFactory : TaskBuilder {
        var manual: Boolean = false

        override fun build(): Task2 {
            return LoadTask(this.manual)
        }
    }

    companion object {
        /**
         * Used only in debug builds, keyed by zip url.
         */
        private val pendingTasks = HashMap<String?, SpriteTreeDownloadTask?>()
    }
}
