/*
 * A landscape part that shows a sprite tree loaded from filePath only while it is attached and
 * isReadyToLoad holds. Preloading is skipped, so the load task starts on demand in ensureLoaded.
 * The finish listener, or ensureLoaded when the task has already finished, builds the sprite
 * through createSprite. updateLoadState runs on attach and must be called by subclasses whenever
 * their readiness changes. Going unready or detaching removes the sprite and calls onDetaching
 * first.
 */
package landscape2

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

/**
 * spritetree loaded based on the isReadyToLoad.
 */
abstract class SpriteItem(private val filePath:String, path: String?, anchor: String?): LandscapePart(path,anchor) {

    /**
     * Records the readiness last acted on, not whether a sprite exists. It can be true while the
     * tree is still loading.
     */
    private var loaded: Boolean = false

    private val loadListener: Task2.OnFinishCallback = Task2.OnFinishCallback(fun(e: TaskEvent){
        // A failed load (a missing scene file) leaves the item without a sprite; the landscape reports it.
        if((e.getTask() as Task2).isCancelled() || (e.getTask() as Task2).error != null){
            return
        }
        /*加载完成时要先检查是否已经被attach*/
        if(!attached){
            return
        }
        if(!isReadyToLoad()){
            return
        }
        attachSprite()
    })

    @JvmField
    protected var spriteNode: DisplayObjectContainer? = null

    @JvmField
    var spriteScale = 1f

    init {
        setSkipPreload(true)
    }

    override fun onAttachSetup() {
        updateLoadState()
    }


    override fun onDetach() {
        if(loaded){
            loaded = false
            detachSprite()
        }
    }

    protected fun updateLoadState() {
        val ready = isReadyToLoad()
        // Nothing happens unless readiness differs from what was last acted on.
        if(loaded == ready){
            return
        }
        loaded = ready
        if(!ready) {
            detachSprite()
            return
        }
        ensureLoaded()
    }

    /**
     * load spriteTree to spriteNode.
     */
    private fun attachSprite() {
        // Throws IllegalArgumentException if a sprite is already attached or the part is no longer
        // ready.
        require(spriteNode == null)
        require(isReadyToLoad())
        val sprite = createSprite(requireSpriteTree())
        spriteNode = sprite
        container.addChild(sprite)
        onAttached2()
    }

    private fun detachSprite() {
        // A call while the tree is still loading, with no sprite yet, does nothing.
        val node = spriteNode ?: return
        onDetaching()
        val parent = node.parent ?: throw IllegalStateException("Required value was null.")
        parent.removeChild(node)
        spriteNode = null
    }

    /**
     * Starts the preload task, or attaches the sprite when it has already finished without error.
     */
    private fun ensureLoaded() {
        val task = requirePreloadTask()
        // A first call starts the task, and its finish listener attaches the sprite. While the
        // task is running, the listener will do it. A finished task with an error attaches
        // nothing.
        if (!task.isStarted()) {
            task.start()
            return
        }
        if (task.isRunning()) {
            return
        }
        if (task.error != null) {
            return
        }
        attachSprite()
    }

    protected abstract fun createSprite(spriteTree: SpriteTree): DisplayObjectContainer
    protected abstract fun onAttached2()

    protected abstract fun onDetaching()
    protected abstract fun isReadyToLoad(): Boolean
    /**
     * The listener is set on every task built here, so each load ends in the readiness checks
     * above.
     */
    override fun createPreloadTask(): Task2 {
        val spriteTreeLoadTask =
            SpriteTreeDiskLoadTask(getRenderer2(), filePath, 4)
        spriteTreeLoadTask.onFinishCallback = loadListener
        return spriteTreeLoadTask
    }


    private fun requireSpriteTree(): SpriteTree{
        return this.getSpriteTree() ?: throw IllegalStateException("Required value was null.")
    }

    protected fun getSpriteTree(): SpriteTree? {
        val task = getPreloadTask() as SpriteTreeLoadTask
        return task.spriteTree
    }
}
