/*
 * Loads a landscape photo into a texture, running the loader in a new coroutine task and, on
 * success, handing its bitmap to the texture in doFinish. Load errors are posted back to the
 * task's thread, wrapped with a translated prefix and finish the task with an error; a retry runs
 * the load again. Error and cancellation both decrement DebugFlags.taskCount. The nested Factory
 * creates a fresh task for each request and copies its mask, depth and callback settings onto that
 * task's loader.
 */
package app.landscape.nightview

import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.pixi.BitmapTaskBase
import rs.lib.mp.pixi.Texture as MpTexture
import rs.lib.mp.task.TaskEvent
import app.core.DebugFlags
import yo.lib.mp.model.landscape.LandscapeViewInfo

class PhotoTextureLoadTask(texture: MpTexture, landscapeViewInfo: LandscapeViewInfo): BitmapTaskBase() {
    val photoMasker: PhotoBitmapLoader

    /** True when the photo loads ahead of being shown. */
    var preloadEnabled = false

    init {
        this.texture = texture
        name = "PhotoTextureLoadTask, url=${landscapeViewInfo.landscapeInfo.id}"
        texture.name = name
        userCanRetryAfterError = true
        photoMasker = PhotoBitmapLoader(landscapeViewInfo)
    }

    override fun doInit() {
        // doInit must be called on the renderer thread; the load itself runs in the started
        // coroutine task.
        requireTexture().manager.getRenderer().threadController.assertThread()
        startNewCoroutineTask {
            load()
        }
    }

    private fun load() {
        photoMasker.load()
        // Only a load error is acted on here.
        photoMasker.error?.let {
            reportError(it)
        }
    }

    private fun reportError(error: RsError) {
        // Posting makes errorFinish run on the task's own thread rather than in the coroutine.
        threadController.post {
            val newId = DebugFlags.taskCount - 1
            DebugFlags.taskCount = newId
            // An error without an errorId makes this throw instead of finishing the task.
            val id = error.errorId ?: throw IllegalStateException("Required value was null.")
            val prefix = Strings.translate("Landscape load error")
            val message = error.message
            errorFinish(RsError(id, prefix, message))
        }
    }

    override fun doRetry(retry: Boolean) {
        startNewCoroutineTask { load() }
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isCancelled()) {
            val newId = DebugFlags.taskCount - 1
            DebugFlags.taskCount = newId
            // The loader's resources are released on cancellation only when the task is already
            // finished.
            if (isFinished()) {
                photoMasker.release()
            }
            return
        }
        if (!isSuccess) return
        val texture = texture as MpTexture
        texture.setBitmap(photoMasker.photoBitmap)
        texture.wrapMode = photoMasker.sampleSize
    }

    class Factory(private val texture: MpTexture, private val landscapeViewInfo: LandscapeViewInfo): BitmapTaskBase.TaskFactory() {
        private var maskConfigurator: ((Any?) -> Unit)? = null
        private var useMask: Boolean = false
        private var useDepth: Boolean = false

        /**
         * Settings are applied when a task is created, so later setter calls affect only tasks
         * created afterwards.
         */
        override fun create(): BitmapTaskBase {
            val tx = PhotoTextureLoadTask(texture, landscapeViewInfo)
            val photoMasker = tx.photoMasker
            photoMasker.callback = maskConfigurator
            photoMasker.zeroPhoto = useDepth
            photoMasker.keepMaskCopy = useMask
            return tx
        }

        fun setMaskConfigurator(value: ((Any?) -> Unit)?) {
            maskConfigurator = value
        }

        fun setUseDepth(value: Boolean) {
            useDepth = value
        }

        fun setUseMask(value: Boolean) {
            useMask = value
        }
    }

    companion object
}
