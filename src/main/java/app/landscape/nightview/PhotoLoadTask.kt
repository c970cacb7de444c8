/*
 * Loads everything a photo landscape view needs as one composite task: optional file downloads,
 * the photo texture with its mask, and optional depth, parallax and water-mask textures. doStart
 * adds the sub-tasks in that order, each as "successive", and keeps a reference to each texture.
 * doFinish runs when they end. On cancel or error it disposes the textures and stops or releases
 * the photo task. Otherwise it drops a failed parallax texture, derives scale, the mask copy and
 * the water mask rectangle, and posts texture creation to the renderer thread.
 */
package app.landscape.nightview

import app.flags.AppBuildInfo
import app.core.Clock
import app.core.LogFlags
import bitmap.RsBitmap as Bitmap2
import graphics.PaletteExtractor
import rs.lib.mp.pixi.BitmapTaskBase
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Texture
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.DeferredTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent

class PhotoLoadTask(private val landscapeView: LandscapeView) : CompositeTask() {
    /**
     * Kept from doStart so doFinish can read its masker or cancel it; doFinish fails if it was
     * never set.
     */
    private var photoTextureTask: PhotoTextureLoadTask? = null
    var photoTexture: Texture? = null
        private set
    var photoMask: Bitmap2? = null
        private set
    var depthTexture: Texture? = null
        private set
    var parallaxTexture: Texture? = null
        private set
    var waterMaskTexture: Texture? = null
        private set
    /**
     * Passed to the photo texture task; it also gates palette extraction and the wallpaper colour
     * update.
     */
    var preloadEnabled = false
    /**
     * Kept so doFinish can check whether the parallax load failed.
     */
    private var parallaxLoadTask: BitmapTaskBase? = null
    var scale = 1f
        private set

    init {
        if (landscapeView.landscape == null) {
            throw IllegalStateException("view.landscape is null unexpectedly")
        }
        name = "PhotoLoadTask(), landscape.id=" + landscapeView.viewInfo.landscapeInfo.id
    }

    /**
     * Returns fractions of the mask size: the x and y of the first non-zero column and row, and
     * the span to the last ones. Pixels are indexed as row * width + column, one entry per pixel.
     * Example: in a 5-row mask with non-zero pixels only in rows 1 to 3, firstRow = 1/4 = 0.25 and
     * lastRow = 3/4 = 0.75, so the height is 0.5. A mask with no non-zero pixel keeps the defaults
     * and yields the full rectangle 0, 0, 1, 1.
     */
    fun computeMaskRect(mask: Bitmap2): Rectangle {
        val pixels = checkNotNull(mask.pixels)
        // find the bounding region where the mask is not empty
        var firstRow = 0f
        var lastRow = 1f
        var firstCol = 0f
        var lastCol = 1f
        var j = 0
        var ok = true
        // Scans rows from the top; ok stops the outer loop at the first row that has a hit.
        while (j < mask.height && ok) {
            var i = 0
            while (i < mask.width) {
                if (pixels[j * mask.width + i].toInt() != 0) {
                    firstRow = j / (mask.height - 1).toFloat()
                    ok = false
                    break
                }
                i++
            }
            j++
        }
        ok = true
        // Same scan from the bottom, for the last non-empty row.
        j = mask.height - 1
        while (j >= 0 && ok) {
            var i = 0
            while (i < mask.width) {
                if (pixels[j * mask.width + i].toInt() != 0) {
                    lastRow = j / (mask.height - 1).toFloat()
                    ok = false
                    break
                }
                i++
            }
            j--
        }
        ok = true
        // The column scans mirror the row scans, walking each column from top to bottom.
        var i = 0
        while (i < mask.width && ok) {
            var j2 = 0
            while (j2 < mask.height) {
                if (pixels[j2 * mask.width + i].toInt() != 0) {
                    firstCol = i / (mask.width - 1).toFloat()
                    ok = false
                    break
                }
                j2++
            }
            i++
        }
        ok = true
        i = mask.width - 1
        while (i >= 0 && ok) {
            var j2 = 0
            while (j2 < mask.height) {
                if (pixels[j2 * mask.width + i].toInt() != 0) {
                    lastCol = i / (mask.width - 1).toFloat()
                    ok = false
                    break
                }
                j2++
            }
            i--
        }
        val rect = Rectangle(
            firstCol,
            firstRow,
            lastCol - firstCol,
            lastRow - firstRow
        )
        return rect
    }

    /**
     * checkNotNull fails if doStart never created the photo task; super.doFinish runs before any
     * cleanup.
     */
    override fun doFinish(event: TaskEvent) {
        val photoTextureTask = checkNotNull(this.photoTextureTask)
        super.doFinish(event)
        if (this.isCancelled || this.error != null) {
            this.photoTexture?.let {
                it.dispose()
                this.photoTexture = null
            }
            this.depthTexture?.let {
                it.dispose()
                this.depthTexture = null
            }
            this.parallaxTexture?.let {
                it.dispose()
                this.parallaxTexture = null
            }
            this.waterMaskTexture?.let {
                it.dispose()
                this.waterMaskTexture = null
            }
            // A still-running photo task is only cancelled; once it has stopped, its masker's
            // bitmaps are released and the reference is dropped.
            if (photoTextureTask.isRunning) {
                photoTextureTask.cancel()
            } else {
                photoTextureTask.photoMasker.release()
                this.photoTextureTask = null
            }
            return
        }

        // With the composite error null, a parallax sub-task error only discards the parallax
        // texture, and loading continues without it.
        val parallaxRequired = this.parallaxLoadTask?.error != null
        if (parallaxRequired) {
            this.parallaxTexture?.let {
                it.dispose()
                this.parallaxTexture = null
            }
        }

        val photoTexture = checkNotNull(this.photoTexture)

        // Example: a wrapMode of 2 gives a scale of 0.5.
        this.scale = 1f / photoTexture.wrapMode

        // Non-null only if the masker kept a copy of the mask.
        this.photoMask = photoTextureTask.photoMasker.maskBitmap


        this.waterMaskTexture?.bitmap?.let { waterMaskBitmap ->
            val water = checkNotNull(this.landscapeView.viewInfo.water)
            // Computed once per water info; a rectangle that is already set is kept.
            if (water.maskRect == null) {
                water.maskRect = computeMaskRect(waterMaskBitmap)
            }
        }

        if (this.preloadEnabled) {
            this.landscapeView.landscape.wallpaperColorHolder.updateFromTexture(photoTexture.frames)
        }

        val renderer = this.landscapeView.context.renderer
        // Texture creation is posted to the renderer's thread; if the photo texture was disposed
        // before the post runs, for example by a cancel, nothing is created.
        renderer.threadController.post {
            if (photoTexture.disposed) return@post
            photoTexture.createTexture()
            this.depthTexture?.createTexture()
            this.parallaxTexture?.createTexture()
            this.waterMaskTexture?.createTexture()
        }
    }

    /**
     * Adds the sub-tasks in running order: downloads, photo, depth, parallax, water mask. It
     * throws if the view has lost its landscape since construction.
     */
    override fun doStart() {
        if (this.landscapeView.landscape == null) {
            val view = this.landscapeView
            throw IllegalStateException(
                "myLandscapeView.landscape is null, v.isDisposed="
                        + view.disposed
                        + ", v.isAttached="
                        + view.attached
                        + ", v.name="
                        + view.name
            )
        }
        val landscapeInfo = this.landscapeView.viewInfo.landscapeInfo
        val landscapeInfo2 = this.landscapeView.viewInfo
        // Precondition: a landscape that is not a content URI needs a local path; otherwise this
        // fails with diagnostic log text.
        if (!landscapeInfo.isContentUri() && landscapeInfo.localPath == null) {
            val url = landscapeInfo.id
            val logString = LogFlags.logText
            throw RuntimeException(("\n    myLandscapeInfo.localPath missing, url=" + url + ", myLandscapeInfo...\n    " + landscapeInfo + ", log...\n    " + logString + "\n").trimIndent())
        }

        val localPath = landscapeInfo.id
        val manifest = landscapeInfo2.manifest
        val depthParams = manifest.depthInfo
        val parallaxParams = manifest.parallaxInfo
        val waterParams = manifest.water
        // Remote landscapes first download their files. The DeferredTask builds the download list
        // only when it starts, and it builds an empty one if this task has already finished.
        if (localPath.startsWith("http") || localPath.startsWith("https")) {
            val tasks = DeferredTask(Clock.threadController(), object : TaskBuilder {
                override fun build(): Task2 {
                    val task = CompositeTask()
                    if (this@PhotoLoadTask.isFinished) return task
                    // Mask and photo are always downloaded; depth, parallax and water files are
                    // downloaded only when the manifest describes them, and the last two are added
                    // with the flag true.
                    task.add(this@PhotoLoadTask.landscapeView.createDownloadTask("mask.png"))
                    task.add(this@PhotoLoadTask.landscapeView.createDownloadTask("photo.jpg"))
                    if (depthParams != null) {
                        task.add(this@PhotoLoadTask.landscapeView.createDownloadTask("depth_map.jpg"))
                    }
                    if (parallaxParams != null) {
                        task.add(this@PhotoLoadTask.landscapeView.createDownloadTask("parallax_map.jpg"), true)
                    }
                    if (waterParams != null) {
                        task.add(this@PhotoLoadTask.landscapeView.createDownloadTask("water_mask.png"), true)
                    }
                    return task
                }
            })
            tasks.name = "PhotoLoadTask.filesDownloadTask"
            this.add(tasks, false, "successive")
        }
        val landscapeName = landscapeInfo.manifest.name
        val photoTexture = Texture(this.landscapeView.context.renderer.textureManager, 2)
        val factory = PhotoTextureLoadTask.Factory(photoTexture, landscapeInfo2)
        // Palette extraction from the decoded photo runs only on Android SDK 27 or newer with
        // preloading enabled.
        factory.setMaskConfigurator { photo ->
            if (AppBuildInfo.Flags.isAndroid() && this.preloadEnabled && AppBuildInfo.Flags.sdkVersion() >= 27) {
                PaletteExtractor.extract(photo, photoTexture)
            }
        }
        factory.setUseDepth(true)
        factory.setUseMask(true)
        photoTexture.loadTaskFactory = factory
        val photoLoadTask = factory.create() as PhotoTextureLoadTask
        photoLoadTask.preloadEnabled = this.preloadEnabled
        this.photoTextureTask = photoLoadTask
        photoTexture.name = "photo, landscape.name=" + landscapeName
        this.add(photoLoadTask, false, "successive")
        this.photoTexture = photoTexture

        if (depthParams != null) {
            // Uses the same prefix rule as the photo: the id plus an underscore, or no prefix for
            // a null id.
            val depthFileName = (if (landscapeInfo2.id != null) landscapeInfo2.id + "_" else "") + "depth_map.jpg"
            val depthTexture = Texture(this.landscapeView.context.renderer.textureManager, 2)
            val depthFactory = GrayscaleTextureLoadTask.TaskFactory(depthTexture, landscapeInfo, depthFileName)
            val depthTask = depthFactory.create()
            this.add(depthTask, false, "successive")
            depthTexture.loadTaskFactory = depthFactory
            depthTexture.name = "depth, landscape.name=" + landscapeName
            this.depthTexture = depthTexture
        }

        if (parallaxParams != null) {
            val parallaxFileName = (if (landscapeInfo2.id != null) landscapeInfo2.id + "_" else "") + "parallax_map.jpg"
            val parallaxTexture = Texture(this.landscapeView.context.renderer.textureManager, 2)
            val parallaxFactory = GrayscaleTextureLoadTask.TaskFactory(parallaxTexture, landscapeInfo, parallaxFileName)
            val parallaxLoadTask = parallaxFactory.create()
            this.parallaxLoadTask = parallaxLoadTask
            // Parallax and water-mask tasks are added with the flag true, unlike photo and depth;
            // doFinish treats a parallax error as non-fatal.
            this.add(parallaxLoadTask, true, "successive")
            parallaxTexture.loadTaskFactory = parallaxFactory
            parallaxTexture.name = "parallax, landscape.name=" + landscapeName
            this.parallaxTexture = parallaxTexture
        }

        if (waterParams != null) {
            val parallaxFileName = (if (landscapeInfo2.id != null) landscapeInfo2.id + "_" else "") + "water_mask.png"
            val waterMaskTexture = Texture(this.landscapeView.context.renderer.textureManager, 2)
            val waterMaskFactory = GrayscaleTextureLoadTask.TaskFactory(waterMaskTexture, landscapeInfo, parallaxFileName)
            // Only the water mask gets a sample size hint, set to 1.
            waterMaskFactory.setSampleSizeHint(1)

            val waterMaskTask = waterMaskFactory.create()
            this.add(waterMaskTask, true, "successive")
            waterMaskTexture.loadTaskFactory = waterMaskFactory
            waterMaskTexture.name = "water mask, landscape.name=${landscapeName}"
            this.waterMaskTexture = waterMaskTexture
        }
    }
}
