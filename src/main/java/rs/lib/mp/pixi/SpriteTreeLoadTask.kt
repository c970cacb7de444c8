/*
 * Base for composite tasks that produce a SpriteTree; disposing the task also disposes the tree it
 * produced, and with it the tree's atlas.
 */
package rs.lib.mp.pixi

import rs.lib.mp.task.CompositeTask

abstract class SpriteTreeLoadTask(protected val renderer: MpPixiRenderer) : CompositeTask() {

  
    @JvmField
    var spriteTree: SpriteTree? = null

    var isReady = false


    override fun doDispose() {
        spriteTree?.dispose()
        spriteTree = null
        super.doDispose()
    }

    fun getSpriteTree(): SpriteTree {
        return spriteTree ?: throw IllegalStateException("Required value was null.")
    }


}
