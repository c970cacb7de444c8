/*
 * An Actor named "boat" whose horizontal velocity is twenty times its speed, flipped horizontally
 * whenever that velocity is negative.
 */
package app.seaside

import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject

class Boat(dob: DisplayObject) : Actor(dob) {
    companion object

    private var _speed = 1.0f

    init {
        name = "boat"
    }

    // The boat faces the direction it moves in
    private fun updateFlip() {
        // For example, a speed of -7.5 gives vx -150 and a flipped sprite.
        vx = _speed * 20
        isFlipX = vx < 0F
    }

    fun setSpeed(value: Float) {
        if (_speed == value) return
        _speed = value
        updateFlip()
    }
}
