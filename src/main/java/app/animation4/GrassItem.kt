package app.animation4

import app.time.Timer
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import kotlin.math.PI
import kotlin.math.sqrt

/**
 * Swings one display object like a stalk of grass or a hanging lamp: a damped spring pulls its
 * angle (degrees) back to rest, while a force (the wind) pushes it. The angle is applied as the
 * target's rotation on every tick while playing.
 */
class GrassItem(dob: DisplayObject) {
    private var target: DisplayObject = dob
    private var name: String? = null

    /** Angular frequency of the swing, in radians per second. */
    private var omega = 2f

    /** Length of the stalk; a longer one swings slower, like a pendulum. */
    var length: Float = 0f
        set(value) {
            field = value
            if (value > 0f) omega = sqrt(GRAVITY / value)
        }

    /** What is kept of the angular speed after each tick, 0..1. */
    var damping: Float = 0.95f
        @JvmName("assignDamping") set

    private var force = 0f
    private var angle = 0f
    private var speed = 0f

    private val ticker = Timer(TICK_MS)
    private val tickListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            step(TICK_MS / 1000f)
        }
    }

    init {
        ticker.tick.add(tickListener)
    }

    fun setName(value: String?) {
        name = value
    }

    fun setPeriod(seconds: Float) {
        if (seconds > 0f) omega = (2 * PI / seconds).toFloat()
    }

    fun setFrequency(value: Float) {
        omega = value
    }

    fun setDamping(value: Float) {
        damping = value
    }

    fun setForce(value: Float) {
        force = value
    }

    /** The object that swings; it takes the current angle at once. */
    fun setTarget(dob: DisplayObject) {
        target = dob
        apply()
    }

    /** Sets the angle at once, in degrees; the swing goes on from there. */
    fun setAngle(value: Float) {
        angle = value
        speed = 0f
        apply()
    }

    fun setPlay(value: Boolean) {
        if (value) ticker.start() else ticker.stop()
    }

    fun dispose() {
        ticker.stop()
        ticker.tick.remove(tickListener)
    }

    private fun step(dt: Float) {
        // The spring pulls back to 0 and the force shifts the rest point: a steady force f leans
        // the stalk by f degrees.
        val acceleration = omega * omega * (force - angle)
        speed = (speed + acceleration * dt) * damping
        angle += speed * dt
        apply()
    }

    private fun apply() {
        target.rotation = (angle * PI / 180).toFloat()
    }

    override fun toString(): String = "GrassItem(name=$name, angle=$angle)"

    private companion object {
        const val TICK_MS = 25L
        const val GRAVITY = 9.8f
    }
}
