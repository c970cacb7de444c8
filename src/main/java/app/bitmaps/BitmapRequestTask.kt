/*
 * Gives a caller one bitmap by sharing work through BitmapManager. On the main thread it first
 * calls requestResource or requestPath. It then attaches to a load task already registered for the
 * same bitmap, reuses a bitmap the manager already holds, or starts a new BitmapLoadTask.
 * finishListener copies the load task's bitmap, colors and error, and finishes this task through
 * threadController. Cancelling detaches the listener and hands the bitmap back with releaseBitmap.
 */
package app.bitmaps

import android.app.WallpaperColors
import android.content.Context
import app.core.Clock
import app.core.Log2
import bitmap.RsBitmap as Bitmap2
import rs.lib.mp.RsError
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import text.CharClass

open class BitmapRequestTask : Task2 {
    private var context: Context? = null
    private var path: String? = null
    /**
     * Exactly one of path and resource id must be defined
     */
    private var resourceId = -1
    /**
     * Background color passed to the load task
     */
    var backgroundColor: Int = 0xffffff
    /**
     * Interim variable implements simultaneous cancel and load logic
     */
    private var loadTask: BitmapLoadTask? = null

    /**
     * Resulting fully loaded bitmap
     */
    var bitmap: Bitmap2? = null
        private set

    /**
     * [WallpaperColors] extracted while [flipped] is true. Supported since API 27
     */
    var colors: WallpaperColors? = null
        private set

    /**
     * Whether the load task extracts [WallpaperColors]
     */
    var flipped: Boolean = false

    /**
     * Runs while the load task dispatches its finish event. The bitmap must be read here because
     * BitmapLoadTask clears its field right after done().
     */
    private val finishListener: ObjectEventListener<TaskEvent> = ObjectEventListener {
        if (isCancelled) return@ObjectEventListener

        val task = it.task as BitmapLoadTask
        if (BitmapManager.isDebugEnabled) Log2.info("BitmapRequestLoadTask, LoadTask.onLoadFinish(), $name, cancelled=${task.isCancelled}, task=${CharClass.toHexString(task.hashCode())}")
        // Detached first, so the shared load task does not notify this request again.
        task.onFinishSignal.remove(finishListener)
        if (task.isCancelled) {
            errorFinish(RsError("error", "Cancelled"))
            return@ObjectEventListener
        }

        val bitmap = task.bitmap
        val colors = task.colors
        val error = task.error

        // A finish with neither a bitmap nor an error throws IllegalStateException.
        check(error != null || bitmap != null) {
            "bitmap is null with no error, path=$path"
        }

        // An error wins over a bitmap. If a cancel arrives before this post runs, the task ends
        // with neither done() nor errorFinish().
        threadController.post {
            loadTask = null
            this.bitmap = bitmap
            this.colors = colors
            if (error != null) {
                errorFinish(error)
                return@post
            }
            if (isCancelled) return@post
            done()
        }
    }

    constructor(context: Context?, path: String, name: String) : super() {
        this.context = context
        this.path = path
        // For example, name "sky" and path "a.jpg" give "sky-path=a.jpg".
        this.name = "$name-path=$path"
    }

    constructor(context: Context?, resourceId: Int, name: String) : super() {
        this.context = context
        this.resourceId = resourceId
        this.name = "$name-resourceId=$resourceId"
    }

    private fun obtainLoadTask(): BitmapLoadTask? {
        Clock.mainThreadController().checkThread()
        return if (resourceId != -1) {
            BitmapManager.getTask(resourceId)
        } else {
            BitmapManager.getTaskByPath(checkNotNull(path))
        }
    }

    /**
     * Calls BitmapManager.requestResource or requestPath for this request's key, and must run on
     * the main thread.
     */
    private fun releaseTask() {
        Clock.mainThreadController().checkThread()

        if (resourceId != -1) {
            BitmapManager.requestResource(resourceId)
        }
        else {
            BitmapManager.requestPath(checkNotNull(path))
        }
    }

    override fun doCancel() {
        if (BitmapManager.isDebugEnabled) Log2.info("BitmapRequestLoadTask.doCancel(), $name")
        // Cleanup is posted to the main thread, so it may run after doCancel returns.
        Clock.mainThreadController().post {
            loadTask?.let {
                it.onFinishSignal.remove(finishListener)
                loadTask = null
            }
            releaseBitmap()
        }
    }

    override fun doFinish(e: TaskEvent) {
        if (BitmapManager.isDebugEnabled) Log2.info("BitmapRequestLoadTask.doFinish(), $name")
    }

    override fun doStart() {
        if (BitmapManager.isDebugEnabled) Log2.info("BitmapRequestLoadTask.doStart(), $name")
        Clock.mainThreadController().post {
            // Called before any lookup, so the request is registered even when the cancel check on
            // the next line ends it.
            releaseTask()
            if (isCancelled) return@post

            var task = obtainLoadTask()
            if (task != null) {
                // attach to the load task that is already registered for this bitmap
                task.onFinishSignal.add(finishListener)
                loadTask = task
                return@post
            }
            bitmap = null

            val path = this.path
            // A bitmap the manager already holds finishes the request without loading. done() is
            // posted, and skipped if the request was cancelled in the meantime.
            bitmap = if (path != null) BitmapManager.getBitmapByPath(path) else BitmapManager.getBitmap(resourceId)
            bitmap?.let {
                threadController.post {
                    if (!isCancelled) done()
                }
                return@post
            }

            // A path wins over a resource id. A resource load needs a context; with neither, an
            // IllegalStateException is thrown.
            if (path != null)
                task = BitmapLoadTask(context, path)
            else if (context != null)
                task = BitmapLoadTask(context, resourceId)
            else
                throw IllegalStateException("Unexpected input, path=$path, context=$context")
            // The load task copies these settings, so they must be set before doStart runs.
            task.extractColors = flipped
            task.color = backgroundColor
            task.onFinishSignal.add(finishListener)
            loadTask = task
            task.start()
        }
    }

    /**
     * Can be called from any thread: the release in the manager is posted to the main thread,
     * while the field is cleared at once.
     */
    fun releaseBitmap() {
        Clock.mainThreadController().post {
            if (resourceId != -1) {
                BitmapManager.releaseResource(resourceId)
            } else {
                BitmapManager.releasePath(checkNotNull(path))
            }
        }
        bitmap = null
    }

    override fun toString(): String {
        var result = super.toString()
        result += ", path=$path"

        return result
    }
}
