/*
 * Loads a sprite tree from two files that share a base path, a .png texture and a .bin node tree,
 * as subtasks of a composite task. doInit creates both subtasks, and doFinish joins their results
 * into a SpriteTree once they end. On failure, any texture that did load is disposed so that it
 * does not outlive the task.
 */
package rs.lib.mp.pixi

import app.flags.PathLocator
import app.function.DobBuildTask
import app.function.DobBuilderFactory
import app.function.FbDob
import rs.lib.mp.task.TaskEvent

class SpriteTreeDiskLoadTask(renderer: MpPixiRenderer, private val path: String, private val priority: Int) : SpriteTreeLoadTask(renderer) {
    private lateinit var textureTask: BitmapTaskBase
    private lateinit var dobTreeTask: DobBuildTask

    private var dobTree: FbDob? = null


    init {
        name = "SpriteTreeDiskLoadTask(), path=" + path
    }


    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (!isStarted) {
            return
        }
        if (!isSuccess()) {
            // textureTask is set only in doInit, which returns early when the renderer is
            // disposed, so it may be uninitialized on cancel; a texture that failed to load is null.
            if (this::textureTask.isInitialized) {
                textureTask.texture?.dispose()
            }
            return
        }

        // The texture is renamed to the base path before the tree takes ownership of it as its
        // atlas.
        dobTree = dobTreeTask.getArmature() as FbDob

        val texture = textureTask.requireTexture()
        texture.name = path
        spriteTree = SpriteTree(texture, dobTree!!)
    }


    override fun doInit() {
        // A disposed renderer cancels the load before any subtask exists.
        if (renderer.isDisposed()) {
            cancel()
            return
        }


        // png task
        val pngPath = "$path.png"
        val textureLoadTask = BitmapTextureTaskFactory.createFromLocator(renderer, PathLocator(pngPath))
        textureLoadTask.setQuality(priority)
        // isReady is read only here, so it must be set before initialization for the texture task
        // to see it.
        textureLoadTask.setReady(isReady)
        add(textureLoadTask)
        textureTask = textureLoadTask

        // dob task

        val binPath = "$path.bin"
        val dobBuildTask = DobBuilderFactory.create(PathLocator(binPath), "FbDisplayObject")
        add(dobBuildTask)
        dobTreeTask = dobBuildTask
    }

    override fun toString(): String {
        return super.toString() + ", path=" + path
    }
}
