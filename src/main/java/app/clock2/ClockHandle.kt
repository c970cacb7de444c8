/*
 * Rotates one clock hand sprite from a time value. Each handle snaps to the computed angle on
 * every moment change. updateFromTime, called by ClockController, snaps the hour hand, but gives
 * the other hands a 200 ms sweep and then a 400 ms damped wobble driven by the ticker. rotation
 * holds the value in hand units, and the per-type degree factor from handRotations turns it into
 * radians for the sprite.
 */
package app.clock2

import app.core.Clock
import app.core.Log2
import app.time.TimeUtils
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.time.Moment
import kotlin.math.PI
import kotlin.math.sin

class ClockHandle(private val clock: ClockController, private val type: String, private val handle: DisplayObject) {
    /**
     * Starts as NaN, which never equals anything, so the first applyRotation always writes the
     * sprite.
     */
    private var rotation = Float.Companion.NaN
    private var motionRunning = false
    private var motionStartTime = 0L

    /**
     * For a type other than these three keys, getValue throws in applyRotation and in the motion
     * listener.
     */
    companion object {
        // degrees of rotation per unit of each hand
        private val handRotations = mutableMapOf<String, Int>()

        init {
            handRotations["minutes"] = 6
            handRotations["hours"] = 30
            handRotations["seconds"] = 6
        }
    }

    private val timeListener = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            val time = clock.moment.localTime
            applyRotation(time)
        }
    }

    private val motionListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            val elapsed = Clock.currentTimeMs() - motionStartTime
            if (elapsed > 200) {
                // relax
                val t = elapsed - 200
                // Adds sin(t/400*4π) degrees scaled by (1 - t/400)*2, which gives two full
                // oscillations whose amplitude falls from 2 degrees to 0 over 400 ms, for example
                // at t = 50 the offset is sin(π/2) * 0.875 * 2 = 1.75 degrees.
                val r = ((handRotations.getValue(type).toFloat() * rotation).toDouble() + sin(
                    t.toFloat() / 400f * PI * 4
                ) * (1 - t.toFloat() / 400) * 2).toFloat()
                handle.rotation = (r * PI / 180).toFloat()
                // Once the wobble has run 400 ms past the sweep, the motion ends and the listener
                // unsubscribes itself.
                if (t >= 400) {
                    motionRunning = false
                    clock.ticker.tickEvent.remove(this)
                }
            } else {
                // sweep from the previous position to the new one
                val r = handRotations.getValue(type).toFloat() * (rotation - 1) + handRotations.getValue(type)
                    .toFloat() * (elapsed.toFloat() / 200)
                // Over the first 200 ms the angle moves linearly from one unit behind the target
                // to the target, for example a minute hand at rotation 15 goes from 84 to 90
                // degrees.
                handle.rotation = (r * PI / 180).toFloat()
            }
        }
    }

    init {
        clock.moment.onChange.add(timeListener)
        applyRotation(clock.moment.localTime)
    }

    /**
     * Minute and second values are cut to whole units, so those hands move in steps, while the
     * hour value keeps its fraction.
     */
    private fun computeRotation(time: Long): Float {
        return when (type) {
            "minutes" -> TimeUtils.minuteRotation(time).toInt().toFloat()
            "hours" -> TimeUtils.hourRotation(time)
            "seconds" -> TimeUtils.secondRotation(time).toInt().toFloat()
            else -> 0f
        }
    }

    private fun applyRotation(time: Long) {
        val r = computeRotation(time)
        if (!r.isNaN() && r == rotation) return
        rotation = r
        handle.rotation = (rotation * handRotations.getValue(type) * PI / 180).toFloat()
    }

    /**
     * updateFromTime stops any running motion before it gets here, so that caller never reaches
     * the log branch.
     */
    private fun startMotion() {
        if (motionRunning) {
            Log2.severe("ClockHandle.startMotion(), alread running")
            return
        }
        motionRunning = true
        motionStartTime = Clock.currentTimeMs()
        clock.ticker.tickEvent.add(motionListener)
    }

    /**
     * A new time during an animation cancels it and snaps to the new angle instead of chaining
     * motions.
     */
    fun updateFromTime(time: Long) {
        val running = motionRunning
        if (running) {
            motionRunning = false
            clock.ticker.tickEvent.remove(motionListener)
            applyRotation(time)
            return
        }
        if (type == "hours") {
            applyRotation(time)
            return
        }
        // The target is stored before startMotion because the motion listener reads rotation as
        // its end point.
        val r = computeRotation(time)
        if (!r.isNaN() && r == rotation) return
        rotation = r
        startMotion()
    }

    /**
     * Unsubscribes from the moment and, if a motion is running, from the ticker.
     */
    fun stop() {
        clock.moment.onChange.remove(timeListener)
        val running = motionRunning
        if (running) {
            motionRunning = false
            clock.ticker.tickEvent.remove(motionListener)
        }
    }
}
