/*
 * Runs a plane's takeoff as a timer script with two states. While running, the plane rolls along
 * the runway until its offset, measured in the direction of travel, passes flyThreshold. While
 * flying, it pitches up to a cap, splits each step into x and y, and finishes once it is
 * liftDistance past the far runway edge. onStart places the plane off-screen and starts a looping
 * jet sound; each tick pans and fades that sound; onFinish disposes it. The inherited interval
 * field holds the last tick's clock time.
 */
package airport

import app.core.Clock
import app.core.DebugFlags
import app.random.RandomUtils
import app.sound.LoopingSound
import app.sound.SoundManager

class TakeoffBehavior(plane: PlanePart) : PlaneBehavior(plane) {
    companion object {
        private const val STATE_RUNNING = "running"
        private const val STATE_FLYING = "flying"
    }

    private var minX = 0f
    private var maxX = 100f
    private var speedLimit = 100f
    private var liftDistance = 0f
    private var pitch = 0f
    /**
     * NaN means onStart picks a random value in [-700, -300]; call setFlyThreshold before start to
     * override it.
     */
    private var flyThreshold = Float.NaN
    private val runwayWidth: Float
    private var state: String = STATE_RUNNING
    private var loopSound: LoopingSound? = null

    init {
        // Captured once at construction from the view width.
        runwayWidth = plane.requiredContext.viewWidth()
    }

    fun setFlyThreshold(threshold: Float) {
        this.flyThreshold = threshold
    }

    fun setMinX(value: Float) {
        this.minX = value
    }

    fun setMaxX(value: Float) {
        this.maxX = value
    }

    fun setSpeedLimit(value: Float) {
        this.speedLimit = value
    }


    override fun onFinish() {
        if (loopSound != null) {
            loopSound!!.dispose()
        }
        loopSound = null
    }

    /**
     * Resets the timestamp on enable, so time spent disabled does not arrive as one large dt.
     */
    override fun onEnabledChanged(value: Boolean) {
        super.onEnabledChanged(value)
        if (value) {
            interval = Clock.currentTimeMs()
        }
        loopSound?.setMuted(!value)
    }

    override fun onTick(timeMs: Long) {
        var distanceBy: Float
        var heightBy = 0f
        val scaleFactor = this.plane.scaleFactor
        val plane = getActor()
        val now = Clock.currentTimeMs()
        // Uses wall-clock time divided by DebugFlags.scale, not timeMs.
        val dt = (now - interval) / DebugFlags.scale
        interval = now
        val x0 = plane.worldX - runwayWidth / 2
        // Offset from the runway centre, negated for leftward motion: with width 1000, worldX 200
        // and vx < 0, x0 = -300 and x = 300.
        val x = if (plane.vx < 0) -x0 else x0
        val planeOffsetX = Math.abs(x)
        val runwayHalfWidth = runwayWidth / 2
        if (STATE_RUNNING == state) {
            distanceBy = plane.vx * dt / 1000
            if (x > flyThreshold) {
                state = STATE_FLYING
            }
        } else if (STATE_FLYING == state) {
            val jetLaunchDoneX = liftDistance + runwayHalfWidth
            if (x > jetLaunchDoneX) {
                finish()
                return
            }
            // About 0.15 degrees per tick, signed by direction, added until |pitch| reaches 0.3
            // rad; one step can overshoot that.
            val deltaAngle = if (plane.vx > 0) -0.002617994f else 0.002617994f
            if (Math.abs(pitch) < 0.3f) {
                pitch += deltaAngle
            }
            plane.rotation = pitch
            val distance = (plane.vx * dt / 1000).toDouble()
            // With pitch 0.3 and distance 10, x moves about 9.55 and y about 2.96.
            distanceBy = (Math.cos(pitch.toDouble()) * distance).toFloat()
            heightBy = (distance * Math.sin(pitch.toDouble())).toFloat()
            // gravity
            val gravityPx = (-300 * dt / 1000) * scaleFactor //px
            plane.vy += gravityPx
        } else {
            throw IllegalStateException("Unexpected state=$state")
        }
        val newX = plane.worldX + distanceBy
        plane.worldX = newX
        plane.worldY += heightBy
        // Accelerates only while newX is strictly inside (minX, maxX): 45.9375 px/s² times
        // scaleFactor along vx's sign, so dt 16 adds 0.735 × scaleFactor.
        if (newX > minX && newX < maxX) {
            val increment = dt * 45.9375f / 1000 * scaleFactor //px
            plane.vx += if (plane.vx < 0) -increment else increment
        }

        loopSound?.let {
            // Balance maps worldX 0..runwayWidth to -1..1. Volume is 1 over the runway and falls
            // linearly past the edge: half-width 500, liftDistance 300 and offset 650 give 0.5.
            val loopSoundBalance = (plane.worldX / runwayWidth) * 2 - 1
            val vol: Float = if (planeOffsetX > runwayHalfWidth) {
                1 - (planeOffsetX - runwayHalfWidth) / liftDistance
            } else 1f
            it.balance = loopSoundBalance
            it.volume = vol
        }
    }

    override fun onStart() {
        interval = Clock.currentTimeMs()
        if (flyThreshold.isNaN()) {
            flyThreshold = RandomUtils.randomFloat(-700f, -300f)
        }
        // Distance covered in 3 s at the start speed: vx 200 gives 600, so the plane starts at
        // -600, or at runwayWidth + 600 when moving left.
        liftDistance = Math.abs(getActor().vx) * 3000f / 1000f
        getActor().worldX = if ((getActor().vx > 0)) -liftDistance else runwayWidth + liftDistance
        val soundPool = plane.context2.soundManager
        val sb = SoundManager.create(soundPool, "airport/jet_loop.ogg")
        // Muted state follows whether the script is enabled.
        sb.setMuted(!isEnabled)
        sb.start()
        loopSound = sb
    }
}
