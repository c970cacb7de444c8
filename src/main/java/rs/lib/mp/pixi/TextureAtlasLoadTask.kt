package rs.lib.mp.pixi

import app.core.Log2 as Log
import app.flags.PathLocator
import app.flags.ResourceLocator
import app.function.DobBuildTask
import app.function.DobBuilderFactory
import app.function.FbAtlas as MpFbTextureAtlas
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.NoOpTask
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent

/**
 * Loads a texture atlas from a bitmap (png) and a bin file.
 *
 * Consists of a bitmap texture load task and a DobBuildTask (FbTextureAtlas).
 */
open class TextureAtlasLoadTask : CompositeTask {

    companion object

    /**
     * Quality priority passed to the bitmap texture load task.
     */
    var loadPriority = 1

    /**
     * When the value is not -1, the density variant folder with this index is inserted into the path.
     */
    var variantIndex = -1

    /**
     * texture scale, default is 1
     */
    var scale = 1f

    /**
     * Index passed to the bitmap texture load task.
     */
    var qualityLevel = -1

    /**
     * Bitmap extension, default is "png"
     */
    private var extension: String? = "png"
    var atlas: AtlasRegionMap? = null
        private set

    /*
        set texture premultiplied alpha
     */
    var premultiplied = false

    /**
     * Path to atlas to load. Expects two files, png and bin.
     * The path should be without extension. The extension ".png" will be added to a copy of the path for the bitmap texture. Also ".bin" will be added
     * for the atlas binary representation.
     */
    var path: String? = null
        set(value) {
            // The task name follows the path so log lines show the current path.
            field = value
            name = "TextureAtlasLoadTask, path=$value"
        }

    /**
     * Path of the png file, derived from [path].
     */
    private var pngPath: String? = null

    /**
     * Locators for the png image and the bin data of the atlas.
     */
    private var pngLocator: ResourceLocator? = null
    private var binLocator: ResourceLocator? = null

    /**
     * Texture passed to the bitmap texture load task.
     */
    private var textureParams: Texture? = null

    /**
     * Range passed to the bitmap texture load task, its first value is passed to the atlas.
     */
    private var samplerSettings: IntRange? = null

    private lateinit var renderer: MpPixiRenderer

    private val finishListener = object : Task.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            // A cancelled or failed main task adds no build step, so atlas stays null.
            if (mainTask.isCancelled()) return
            if (mainTask.getError() != null) {
                Log.i("TextureAtlasLoadTask error=" + mainTask.getError() + ", path=" + path)
                return
            }
            // The extra child keeps this composite task unfinished until the atlas has been built
            // on the renderer thread and glTask.done() is called.
            val glTask = NoOpTask()
            glTask.name = "TextureAtlasLoadTask, glTask"
            this@TextureAtlasLoadTask.add(glTask)

            // the atlas is built through the renderer's thread controller
            renderer.threadController.post {
                if (this@TextureAtlasLoadTask.isCancelled()) return@post
                if (this@TextureAtlasLoadTask.isDisposed) return@post
                // Runs later on the renderer's thread, so the task may have been cancelled or
                // disposed in between; both are checked before the atlas is built.
                val structure: MpFbTextureAtlas = binLoadTask.getArmature() as MpFbTextureAtlas
                atlas = buildAtlas(structure)
                glTask.done()
            }
        }
    }

    private lateinit var mainTask: CompositeTask

    private lateinit var textureTask: BitmapTaskBase
    private lateinit var binLoadTask: DobBuildTask

    /**
     * Construct atlas texture load task.
     * @param renderer renderer
     * @param path path to load.
     * @param priority texture quality priority
     */
    constructor(renderer: MpPixiRenderer, path: String, priority: Int) : super() {
        this.renderer = renderer
        // The name is set before the path is assigned, and the setter sets it again with the same
        // value.
        name = "TextureAtlasLoadTask, path=$path"
        this.loadPriority = priority
        this.path = path
    }

    constructor(renderer: MpPixiRenderer, pngResourceLocator: ResourceLocator, binResourceLocator: ResourceLocator, priority: Int) : super() {
        this.renderer = renderer
        this.pngLocator = pngResourceLocator
        this.binLocator = binResourceLocator
        this.loadPriority = priority
    }

    /**
     * Create an instance of a texture atlas by finished tasks and data
     * @param structure atlas structure
     * @return atlas
     */
    private fun buildAtlas(structure: MpFbTextureAtlas): AtlasRegionMap {
        val t = textureTask.requireTexture()
        // variantIndex and scale are read only here, so changes after this point have no effect on
        // the texture.
        t.filter = variantIndex
        t.scale = scale
        t.name = path

        // With no sampler settings the atlas receives 0 as its range start.
        return newAtlas(t, structure, samplerSettings?.first ?: 0)
    }

    /**
     * Create an instance of a texture atlas
     * @param texture atlas texture
     * @param structure atlas structure
     * @param rangeStart first value of the sampler settings range, 0 when there is none
     * @return atlas
     */
    protected open fun newAtlas(texture: Texture, structure: MpFbTextureAtlas, rangeStart: Int): AtlasRegionMap {
        return AtlasRegionMap(texture, structure, rangeStart)
    }

    /**
     * Deliver results to callback
     * @param callback the callback
     */
    private fun deliverAtlas(callback: TextureAtlasCallback) {
        // After success the atlas built on the renderer thread is returned as is.
        if (this.isSuccess()) {
            callback.onLoaded(atlas)
            return
        }

        if (!binLoadTask.isSuccess()) {
            // armature is not loaded
            callback.onLoaded(null)
            return
        }

        if (!textureTask.isSuccess) {
            // texture is not loaded
            callback.onLoaded(null)
            return
        }

        // Both child tasks succeeded but the atlas was not built yet, so it is built here on the
        // caller's thread and the bin task is dropped from the children.
        val structure: MpFbTextureAtlas = binLoadTask.getArmature() as MpFbTextureAtlas
        atlas = buildAtlas(structure)
        remove(binLoadTask)
        callback.onLoaded(atlas)
    }

    /**
     * Request of atlas.
     * @param callback the callback
     */
    fun requestAtlas(callback: TextureAtlasCallback) {
        deliverAtlas(callback)
    }

    /**
     * Returns the atlas, throws an exception when it is not loaded
     * @return atlas
     */
    fun requireAtlas(): AtlasRegionMap {
        // Throws IllegalStateException while the atlas has not been built.
        return checkNotNull(atlas)
    }

    override fun doDispose() {
        if (this.isSuccess()) {
            // The atlas is disposed only after success; otherwise it may not exist.
            atlas?.dispose()
        }
        if (::textureTask.isInitialized) {
            if (!textureTask.isFinished()) textureTask.cancel()
            // The texture is disposed even when the atlas was never built, as long as the texture
            // task made one (a cancelled or failed load has made it too).
            textureTask.texture?.dispose()
        }
        if (::binLoadTask.isInitialized && !binLoadTask.isFinished()) binLoadTask.cancel()
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (FeatureFlags.enabled) {
            Log.i("TextureAtlasLoadTask.doFinish(), path=$path, name=$name")
        }
    }

    override fun doInit() {
        pngPath = null
        var pathLocal = path
        val pngLocator = pngLocator

        // With neither a path nor a locator, nothing is added and mainTask stays uninitialized, so
        // a later finish or dispose that touches it would throw.
        if (pathLocal == null && pngLocator == null) return
        if (renderer.isDisposed()) {
            // A disposed renderer cannot take the texture, so the task cancels itself instead of
            // loading.
            cancel()
            return
        }
        mainTask = CompositeTask()
        mainTask.name = "TextureAtlasLoadTask.mainTask"

        if (variantIndex != -1) {
            // A variant folder can only be inserted into a path, so a locator-only task with a
            // variant index fails here.
            pathLocal = checkNotNull(pathLocal)
            var i = pathLocal.lastIndexOf("/")
            var folder: String? = null
            if (i != -1) {
                folder = pathLocal.substring(0, i)
                i++
                pathLocal = pathLocal.substring(i)
            }
            // the density variant folder goes in front of the file name
            pathLocal = DensityUtils.INSTANCE.getDensityNames()[variantIndex] + "/" + pathLocal
            if (folder != null) {
                pathLocal = "$folder/$pathLocal"
            }
        }
        val hPath = pathLocal
        if (hPath != null) {
            // With any other extension pngPath stays null and no texture task is created, so
            // textureTask is left uninitialized while the bin task still runs.
            if ("png" == extension) {
                pngPath = hPath + ".png"
            }
            val pngPathLocal = pngPath
            if (pngPathLocal != null) {
                val loadTask: MpBitmapTextureLoadTask = BitmapTextureTaskFactory.createFromLocator(renderer, PathLocator(pngPathLocal))
                loadTask.setQuality(loadPriority)
                loadTask.setIndex(qualityLevel)
                loadTask.setTexture(textureParams)
                loadTask.setListener(samplerSettings)
                loadTask.setReady(premultiplied)
                textureTask = loadTask
                mainTask.add(loadTask)
            }
            val factory = DobBuilderFactory.create(PathLocator(hPath + ".bin"), "FbTextureAtlas")
            mainTask.add(factory)
            binLoadTask = factory
        } else if (pngLocator != null) {
            name = "TextureAtlasLoadTask, pngResourceId=" + pngLocator
            val loadTask: MpBitmapTextureLoadTask = BitmapTextureTaskFactory.createFromLocator(renderer, pngLocator)
            loadTask.setQuality(loadPriority)
            loadTask.setIndex(qualityLevel)
            loadTask.setTexture(textureParams)
            loadTask.setListener(samplerSettings)
            // The premultiplied flag reaches the texture task on both the path and locator branches.
            loadTask.setReady(premultiplied)
            textureTask = loadTask
            mainTask.add(loadTask)
            // The locator constructor sets binLocator together with pngLocator, so it is expected
            // to be present here.
            val factory = DobBuilderFactory.create(checkNotNull(binLocator), "FbTextureAtlas")
            mainTask.add(factory)
            binLoadTask = factory
        }
        // The listener is attached before mainTask is added, so its finish is not missed.
        mainTask.onFinishCallback = finishListener
        add(mainTask)
    }

    interface TextureAtlasCallback {
        fun onLoaded(atlas: AtlasRegionMap?)
    }
}
