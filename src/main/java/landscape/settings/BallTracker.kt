/*
 * Follows a moving point and estimates its velocity from recent movement. Each trackPosition call
 * stores the position, moves the sprite there and appends a timestamped sample. updateVelocity
 * then drops stale samples and turns the remaining displacement over elapsed time into a velocity
 * in the same units KickBall moves in. getVelocity returns one mutable vector that is updated in
 * place, so callers keeping it see later values.
 */
package landscape.settings

import app.core.Clock
import gl.particles.Vector2
import rs.lib.mp.pixi.TextureBitmap

internal class BallTracker(myGame: FootballGame, mc: TextureBitmap) {
    private val game = myGame
    @get:JvmName("getSpriteProperty") val sprite = mc
    @JvmField
    var radius = 0f
    private var x = 0f
    private var y = 0f
    private var enabled = true
    private val velocity = Vector2()
    private val samples = ArrayList<TimedPoint>()
    val isEnabled: Boolean
        get() = enabled

    fun getSprite(): TextureBitmap {
        return sprite
    }

    fun getVelocity(): Vector2 {
        return velocity
    }

    fun getX(): Float {
        return x
    }

    fun getY(): Float {
        return y
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun trackPosition(x: Float, y: Float) {
        this.x = x
        this.y = y
        val now = Clock.currentTimeMs()
        val sample = TimedPoint(now, Vector2(x, y))
        samples.add(sample)
        sprite.x = x
        sprite.y = y
        updateVelocity()
    }

    private fun updateVelocity() {
        val now = Clock.currentTimeMs()
        // keep only the samples of the last 150 ms
        while (samples.size != 0) {
            val sample = samples[0]
            // A sample exactly 150 ms old is dropped, because only ages below 150 are kept.
            if (now - sample.getTimestamp() < 150) {
                break
            }
            samples.removeAt(0)
        }
        var speedX: Float
        var speedY: Float
        if (samples.size == 0) {
            speedX = 0f
            speedY = speedX
        } else {
            var dx = 0f
            var dy = 0f
            var dt = 0L
            var sample: TimedPoint? = null
            // Summing consecutive differences telescopes to last minus first, in both position and
            // time.
            for (s in samples) {
                if (sample == null) {
                    sample = s
                    continue
                }
                dx += s.getPoint().components[0] - sample.getPoint().components[0]
                dy += s.getPoint().components[1] - sample.getPoint().components[1]
                dt += (s.getTimestamp() - sample.getTimestamp())
                sample = s
            }
            // Spans under 20 ms, including a single sample where dt is 0, give zero velocity
            // instead of a noisy ratio.
            if (dt < 20) {
                velocity.components[0] = 0f
                velocity.components[1] = 0f
                return
            }
            speedX = dx / dt
            speedY = dy / dt
        }
        // Converts screen units per millisecond into the units KickBall uses, where one unit
        // covers 200 * game.scale screen units per second. For example, 2 px/ms at scale 1 gives 2
        // * 5 = 10.
        val dt = 1000 / (200 * game.scale)
        velocity.components[0] = speedX * dt
        velocity.components[1] = speedY * dt
    }

}
