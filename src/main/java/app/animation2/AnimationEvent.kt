/*
 * Event that carries an animation state and exposes its name, which must not be null.
 */
package app.animation2

import app.animation.AnimationState
import rs.lib.mp.event.Event

class AnimationEvent(type: String) : Event(type) {
    lateinit var animationState: AnimationState

    val stateName: String
        get() = checkNotNull(animationState.name)

    companion object
}
