/*
 * Inserts a display object into the target container before the reference child, or appends it
 * when that child is absent or not found.
 */
package app.ui3

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class BoxInserter(private val target: DisplayObjectContainer, private val beforeChild: DisplayObject? = null) {

    fun insertChild(dob: DisplayObject) {
        val beforeIndex = beforeChild?.let { target.getChildren().indexOf(it) } ?: -1
        if (beforeIndex == -1) {
            target.addChild(dob)
        } else {
            target.addChildAt(dob, beforeIndex)
        }
    }
}
