/*
 * Loads a texture whose image must first be downloaded. A CompositeTask holds a DeferredTask that,
 * when run, builds an optional purge timeout followed by an AppdataFileDownloadTask. The
 * download's finish callback records the result file's path. When the deferred task succeeds,
 * loadBitmap adds a bitmap-from-path task to the same composite. On success, the loaded texture
 * replaces texture and carries a factory that can rebuild this task. Composite errors end this
 * task through errorFinish, while cancellation ends it silently. Init and every retry rebuild the
 * whole chain.
 */
package app.scene

import app.core.Clock
import app.core.Log2
import rs.lib.mp.file.DownloadParams
import rs.lib.mp.file.FilePurgeManager
import rs.lib.mp.pixi.BitmapTaskBase
import rs.lib.mp.pixi.BitmapTextureTaskFactory
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Texture
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.DeferredTask
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.appdata.AppdataFileDownloadTask

class AppdataTextureTask(private val renderer: MpPixiRenderer, private val serverPath: String, private val downloadKey: Long) : BitmapTaskBase() {
    private var loadTask: CompositeTask? = null
    private lateinit var bitmapPath: String

    init {
        // Lets a user retry after an error, and doRetry then rebuilds the full download chain.
        userCanRetryAfterError = true
    }


    private fun createDownloadTask(): DownloadParams {
        val downloadParams = AppdataFileDownloadTask(serverPath, downloadKey)
        downloadParams.onFinishCallback = Task.OnFinishCallback {
            // The path is stored only when the download was neither cancelled nor failed;
            // otherwise bitmapPath stays uninitialized.
            if (downloadParams.isCancelled) return@OnFinishCallback
            if (downloadParams.getError() != null) return@OnFinishCallback
            storeResultPath(downloadParams)
        }

        return downloadParams
    }

    private fun storeResultPath(downloadParams: DownloadParams) {
        bitmapPath = checkNotNull(downloadParams.resultFile).getPath()
    }

    private fun loadBitmap() {
        val bitmapTask = BitmapTextureTaskFactory.createFromPath(renderer, bitmapPath, texture)
        bitmapTask.quality = quality
        bitmapTask.setOnFinishCallbackFun { e: TaskEvent ->
            val task = e.task as MpBitmapTextureLoadTask
            Log2.i("task.isSuccess=${task.isSuccess}, task.error=${task.getError()}")
            if(task.isSuccess) {
               // The factory lets this texture rebuild the same download-and-load task with the
               // same server path, key and quality.
               val atlasTexture = task.requireTexture()
                atlasTexture.loadTaskFactory = (
                    AppdataTextureFactory(atlasTexture, renderer, serverPath, downloadKey, quality)
                )
                texture = atlasTexture
            }
        }

        checkNotNull(loadTask).add(bitmapTask)
    }

    private fun startDownloadTask() {
        val loadTask = CompositeTask()
        this.loadTask = loadTask
        loadTask.name = "AppdataTextureDownloadTask.loadTask"
        loadTask.onFinishCallback = Task.OnFinishCallback {
            // Cleared first, so doCancel no longer sees a finished composite.
            this.loadTask = null
            val error = loadTask.getError()
            Log2.i("loadTask.error=${loadTask.getError()}, serverPath=$serverPath, isCancelled=${loadTask.isCancelled}")
            if (loadTask.isCancelled) return@OnFinishCallback
            if (error != null) {
                errorFinish(error)
            }

        }

        // The download chain is built only when the deferred task runs
        val mainTask = DeferredTask(Clock.getThreadController()) {
            val task = CompositeTask()
            task.name = "AppdataTextureDownloadTask.c"
            var timeoutTask = FilePurgeManager.createTimeout()
            if (timeoutTask != null) {
                task.add(timeoutTask, false, "successive")
            }

            val downloadTask = createDownloadTask()
            task.add(downloadTask, false, "successive")

            task

        }
        loadTask.add(mainTask)

        mainTask.onFinishCallback = Task.OnFinishCallback {
            Log2.i("mainTask.onFinishCallback(), mainTask.isSuccess=${mainTask.isSuccess}, mainTask.isCancelled=${mainTask.isCancelled}")
            // A failed or cancelled deferred task never reaches loadBitmap, which reads the
            // lateinit bitmapPath.
            if(!mainTask.isSuccess) return@OnFinishCallback
            loadBitmap()
        }


        add(loadTask)
        loadTask.start()
    }

    override fun doCancel() {
        // Copied to a local for the smart cast. The field is nulled even when the composite has
        // already stopped running.
        val loadTask = loadTask
        if (loadTask != null) {
            if (loadTask.isRunning) {
                loadTask.cancel()
            }

            this.loadTask = null
        }

    }

    override fun doInit() {
        startDownloadTask()
    }

    override fun doRetry(manual: Boolean) {
        startDownloadTask()
    }

    class AppdataTextureFactory(private val texture: Texture, private var renderer: MpPixiRenderer, private val serverPath: String, private val downloadKey: Long, private val zIndex: Int) : BitmapTaskBase.TaskFactory() {
        override fun create(): BitmapTaskBase {
            val result = AppdataTextureTask(renderer, serverPath, downloadKey)
            result.texture = texture
            // The value passed as zIndex becomes the new task's quality, which is the quality
            // handed over from loadBitmap.
            result.quality = zIndex
            return result
        }
    }
}
