/*
 * Task that fetches a bitmap for a BitmapTexture from a plain path, a PathLocator or an
 * ArchiveLocator, and hands it to the renderer. doInit must run on the thread controller's thread.
 * It resolves or creates the texture, then starts a BitmapRequestTask as a child when the texture
 * has no bitmap or a listener range is set. The inner listener gets the request's finish event. On
 * success the bitmap is drawn into part of the texture at the start of the listener range, or set
 * on the texture and turned into a GL texture before the next frame. Either way the request's
 * bitmap is then released.
 */
package texture

import app.bitmaps.BitmapRequestTask
import app.flags.PathLocator
import app.flags.ResourceLocator
import archive.ArchiveLocator
import app.core.ActivityProvider
import app.core.Log2
import rs.lib.mp.RsError
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.BitmapTaskBase
import rs.lib.mp.pixi.FeatureFlags
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Texture
import rs.lib.mp.task.TaskEvent

class BitmapTextureLoader: MpBitmapTextureLoadTask
{
    private var path: String? = null
    private var locator: ResourceLocator? = null
    private val renderer: MpPixiRenderer
    private val finishListener = BitmapLoadListener()
    // The running bitmap request, if any; it is cleared when the request finishes or is cancelled.
    private var activeTask: BitmapRequestTask? = null

    // Must be built on the thread controller's thread or it throws; texture may be null, and
    // doInit then creates one.
    constructor(renderer: MpPixiRenderer, locator: ResourceLocator, texture: Texture?) : super()
    {
        this.renderer = renderer
        this.locator = locator
        name = "resource:" + locator
        if (!threadController.isCurrentThread()) throw RuntimeException("main thread, resource=" + locator)
        this.texture = texture
    }

    constructor(renderer: MpPixiRenderer, path: String, texture: Texture?) : super()
    {
        this.renderer = renderer
        this.path = path
        name = path
        if (!threadController.isCurrentThread()) throw RuntimeException("main thread, path=" + path)
        this.texture = texture
    }

    // Used by BitmapTextureFactory: path, locator and renderer come from the texture, and no
    // thread check is made.
    constructor(texture: BitmapTexture) : super()
    {
        this.texture = texture
        name = texture.path ?: ("resource:" + texture.locator)
        this.path = texture.path
        this.locator = texture.locator
        this.renderer = texture.manager.getRenderer()
    }

    val bitmapTexture: BitmapTexture
        get() = texture as BitmapTexture

    // Uses the locator when set, else the path, which must then be non-null. It passes quality and
    // index, then copies isReady and level onto the new texture.
    private fun createTexture() {
        val p = path
        val r = locator
        val texture: BitmapTexture
        texture = if (r != null) {
            BitmapTexture(renderer.textureManager, r, getQuality(), getIndex())
        } else {
            BitmapTexture(renderer.textureManager, checkNotNull(p), getQuality(), getIndex())
        }
        texture.isReady = isReady
        texture.index = level
        this.texture = texture
    }

    // The listener is removed before cancelling, so the cancelled request's finish event never
    // reaches onBitmapLoaded.
    override fun doCancel() {
        val task = activeTask
        if (task != null) {
            task.onFinishSignal.remove(finishListener)
            task.cancel()
            activeTask = null
        }
    }

    override fun doFinish(e: TaskEvent) {
    }

    override fun doInit() {
        // A texture from getTexture() takes precedence; a new one is created only if none is held
        // at all.
        var texture = getTexture()
        if (texture != null) {
            this.texture = texture
        }
        texture = this.texture
        if (texture == null) createTexture()

        val onThread: Boolean = threadController.isCurrentThread()
        if (!onThread) throw RuntimeException("main thread, expecting GL thread")

        if (FeatureFlags.mainTrace) Log2.i("BitmapTextureLoadTask.doStart(), path=" + this.bitmapTexture.path + ", resource=" + this.bitmapTexture.locator)

        // a bitmap is only requested for a sub-texture update or when the texture holds none yet
        if ((listener != null) || this.bitmapTexture.bitmap == null) {
            var task: BitmapRequestTask? = null
            val path = this.path
            val locator = this.locator
            // The path wins over the locator. A PathLocator uses the app context and an
            // ArchiveLocator its own context; any other locator, or neither source, throws.
            if (path != null) {
                task = BitmapRequestTask(ActivityProvider.getContext(), path, renderer.name)
            } else if (locator != null) {
                if (locator is PathLocator) {
                    task = BitmapRequestTask(ActivityProvider.getContext(), locator.path, renderer.name)
                } else if (locator is ArchiveLocator) {
                    task = BitmapRequestTask(locator.context, locator.path, renderer.name)
                } else throw IllegalStateException("Unexpected locator")
            } else {
                throw IllegalStateException("Unexpected input")
            }
            // The background colour depends on isReady: 0 when ready, 0xffffff otherwise.
            task.backgroundColor = if (this.isReady) 0 else 0xffffff
            task.flipped = isFlipped()
            // The request is stored, listened to and added as a child before start, so a quick
            // finish still reaches the listener.
            activeTask = task
            task.onFinishSignal.add(finishListener)
            add(task)
            task.start()
        }
    }

    private inner class BitmapLoadListener: ObjectEventListener<TaskEvent> {

        override fun onEvent(value: TaskEvent) {
            onBitmapLoaded(value)
        }

        fun onBitmapLoaded(e: TaskEvent) {
            // activeTask is cleared first, so a later doCancel has nothing to cancel; cancellation
            // of this task is only logged and handling goes on.
            activeTask = null
            if (isCancelled()) {
                Log2.warn("onBitmapLoadFinish, this task cancelled")
            }
            val task = e.getTask() as BitmapRequestTask
            task.onFinishSignal.remove(this)
            val texture = requireTexture()
            val renderer = texture.manager.getRenderer()
            // The checks run in order. A disposed renderer fails this task, and a cancelled
            // request cancels it. A request error only releases the bitmap and returns without
            // finishing this task here.
            if (renderer.isDisposed()) {
                errorFinish(RsError("error", "renderer is disposed"))
                return
            }
            if (task.isCancelled()) {
                cancel()
                return
            }
            if (task.getError() != null) {
                task.releaseBitmap()
                return
            }
            val bitmap = task.bitmap
            if (bitmap == null) {
                val message = ("SimpleTextureLoadTask.onBitmapLoadFinish(), task.getBitmap() is null, name=" + bitmapTexture.name
                        + ", error=" + task.getError() + ", cancelled=" + task.isCancelled() + ", finished=" + task.isFinished())
                Log2.warn(message)
                task.releaseBitmap()
                errorFinish(RsError("error", message))
                return
            }

            // On a full load (no listener range), a texture that was disposed or already got a
            // bitmap keeps what it has, and the new bitmap is discarded.
            if (texture.disposed || (!(listener != null) && bitmapTexture.bitmap != null)) {
                Log2.i("rare case to release bitmap, bitmapTexture.name=" + bitmapTexture.name)
                task.releaseBitmap()
                return
            }

            // Colours from the request are copied only for flipped full loads.
            if (isFlipped() && !(listener != null)) {
                texture.frames.colors = task.colors
            }

            // setBitmap is posted through the thread controller, while the GL work runs before the
            // next frame. The disposed check there covers disposal between posting and running.
            renderer.threadController.post { if (!(listener != null)) bitmapTexture.setBitmap(bitmap) }
            renderer.postBeforeFrame {
                if (texture.disposed) return@postBeforeFrame
                if ((listener != null)) {
                    // For a sub-texture update, the first value of the listener range is passed to
                    // drawSubTexture with the bitmap.
                    val state: IntRange = checkNotNull(getListener())
                    texture.drawSubTexture(bitmap, state.first)
                }
                else {
                    texture.createTexture()
                }
                task.releaseBitmap()
            }
        }

    }

    // Each create call builds a new loader for the same BitmapTexture.
    class BitmapTextureFactory(private val texture: BitmapTexture) : BitmapTaskBase.TaskFactory() {
        override fun create() = BitmapTextureLoader(texture)
    }
}
