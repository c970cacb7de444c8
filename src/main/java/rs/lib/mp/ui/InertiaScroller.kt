/*
 * InertiaScroller records pointer positions from onDown and onMove as TimedPoint samples. fling()
 * turns the samples from the last 150 ms into a velocity, clamps it to ±0.1 and starts a 16 ms
 * timer. Each tick replays the 60 fps frames that have passed since the previous tick. Every frame
 * dispatches an InertiaEvent with that frame's displacement and cuts the velocity by 5%, until it
 * drops below 0.0001. The axis mode decides which pointer coordinate counts as the scroll axis.
 */
package rs.lib.mp.ui

import app.core.Clock
import app.flags.AppBuildInfo
import gl.particles.Vector2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.PixiEvent
import app.time.Timer
import kotlin.math.abs
import kotlin.math.roundToInt

class InertiaScroller {

    val event = EventDispatcher()
    private var horizontal = true
    private var velocity = 0f
    private val timer = Timer(16L)
    private val minVelocity = 0.0001f
    private val maxVelocity = 0.1f
    private var lastTickMs = -1L
    private var samples: ArrayList<TimedPoint>? = null
    // 1 means vertical
    private var axisMode: Int? = 2

    init {
        timer.onTick.add(this::tick)
    }

    fun start() {
        timer.onTick.remove(this::tick)
        timer.stop()
    }

    fun computeVelocity(): Float {
        val now = Clock.now()
        //max - time frame
        val v = 150L
        // fling() returns before calling this when no press was recorded.
        val samples = checkNotNull(samples)
        // Samples 150 ms old or older are dropped from the front.
        while (samples.size != 0 && now - samples[0].time >= v) {
            samples.removeAt(0)
        }

        if (samples.size == 0) {
            return 0f
        }
        var time = 0L
        var distance = 0L
        val n = samples.size
        for (i in 0 until n) {
            val sample = samples[i]
            distance += sample.deltaX.toLong()
            time += sample.deltaTime.toLong()
        }
        // Less than 20 ms of movement gives 0 rather than a jumpy value.
        if (time < 20) {
            // too little time sampled
            return 0f
        }
        // Pixels per density unit per ms; 300 px over 100 ms at density 2 gives 1.5, which fling
        // clamps to 0.1.
        val velocity = distance.toFloat() / AppBuildInfo.density / time
        return velocity
    }

    fun setAxisMode(mode: Int?) {
        if (axisMode == mode) return
        axisMode = mode
        // Only mode 1 selects the vertical axis.
        horizontal = mode == null || mode != 1
    }

    fun fling() {
        if (samples == null) return
        velocity = computeVelocity()
        velocity = velocity.coerceIn(-maxVelocity, maxVelocity)
        lastTickMs = Clock.now()
        timer.start()
    }

    fun stop() {
        velocity = 0f
        timer.stop()
    }

    private fun tick(tickTimer: Timer) {
        val now = Clock.now()
        val dtMs = now - lastTickMs
        lastTickMs = now
        val frameDeltaMs = 1000 / 60f
        // Frames elapsed since the last tick; 40 ms gives 2.4, which rounds to 2.
        val n = (dtMs / frameDeltaMs).roundToInt()
        for (i in 0 until n) {
            // The displacement is computed before the decay, and InertiaEvent carries it in its
            // velocity field.
            val dx = velocity * AppBuildInfo.density * frameDeltaMs
            velocity *= 0.95f
            if (abs(velocity) < minVelocity) {
                timer.stop()
                break
            }
            val e = InertiaEvent(dx)
            event.dispatch(e)
        }
    }

    fun onDown(e: PixiEvent) {
        val now = Clock.now()
        // The scroll-axis coordinate is stored first, so deltaX in onMove is always along the
        // scroll axis.
        val point = Vector2(if (horizontal) e.x2 else e.y2, if (horizontal) e.y2 else e.x2)
        // Each press starts a fresh sample list.
        samples = ArrayList()
        samples?.add(TimedPoint(now, point))
    }

    fun onMove(e: PixiEvent) {
        val samples = samples ?: return

        val now = Clock.now()
        val point = Vector2(if (horizontal) e.x2 else e.y2, if (horizontal) e.y2 else e.x2)
        val sample = TimedPoint(now, point)
        val before = samples[samples.size - 1]
        sample.deltaX = point.toArray()[0] - before.point.toArray()[0]
        sample.deltaTime = (now - before.time).toFloat()
        samples.add(sample)
    }

    fun onRelease() {
    }

    fun onCancel() {
    }

    class InertiaEvent(val velocity: Float) : Event("inertia") {
    }
}
