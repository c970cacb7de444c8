/*
 * Base for animation drivers: exposes an event dispatcher and an abstract per-track animation
 * setter.
 */
package app.spine

import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.pixi.DisplayObject

abstract class AnimationSupport(private val body: DisplayObject) {
    val events = EventDispatcher2()

    abstract fun setAnimation(index: Int, name: String, loop: Boolean, reset: Boolean = false)
}
