/*
 * Moves one animated sprite along a curved path across the nest's area, flapping and gliding, and
 * scales it by a simulated altitude. generatePathPublic picks the start and finish points and, for
 * the first path, the speed and heading. tick is driven by the nest's timer: it advances the
 * animation and calls move, which bends the heading toward the finish and updates the sprite. When
 * the progress along the straight start-finish line reaches the path length, tick hands the bird
 * to the nest, which either disposes it or calls reset to fly a new path from where it stopped.
 */
package app.bird

import color.ColorTransform
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TextureAnimation
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * A single bird flying across the stage.
 */
class Bird(val nest: BirdsNest, val body: TextureAnimation) {
    /**
     * Scratch vector that move reuses, first for the pull toward the finish and then for the
     * offset from the start.
     */
    private val tempVector = Vec3()
    private var color = 0xFFFFFF
    /**
     * Tick count at which the next animation frame is due; it only grows, by frameStep per
     * advanced frame, while frameCounter grows by one each unpaused tick.
     */
    private var frameLimit = 0f
    private var active = false
    private var seagullSound: SeagullSound = SeagullSound(this)
    var type = "crow"
    var isDisposed = false
        private set
    private var lastTime: Long = 0
    /**
     * Completed animation cycles; flapCount counts pauses that have ended, and advanceFrame
     * compares the two.
     */
    private var flapPhase = 0f
    private var flapCount = 0f
    private var pausing = false
    private var pauseTimer: Long = 0
    private var scale = 0f
    /**
     * Unit vector from start to finish in the x-y plane.
     */
    private lateinit var direction2d: Vec3
    /**
     * Current heading; move normalizes it, scales it by the step and adds the pull toward the
     * finish, so its direction drifts toward the finish.
     */
    private lateinit var step2dVector: Vec3
    /**
     * True when advanceFrame has already normalized step2dVector during this tick, so move skips
     * its own normalize.
     */
    private var stepNormalized = false
    lateinit var position: Vec3
    private lateinit var start: Vec3
    private lateinit var finish: Vec3
    /**
     * Squared projected distance travelled along the start-finish line; tick ends the path once it
     * reaches wayLengthSq.
     */
    private var wayLengthSq = 0f
    private var wayPassedLengthSq = 0f
    private var speed = 0f
    private var leftward = false
    private var upward = false
    /**
     * Divisor for the pull toward the finish: a larger amplitude gives a weaker pull and a wider
     * curve.
     */
    private var amplitude = 0f
    private var generated = false
    private var frameCounter = 0f
    private val upVector = Vec3(0f, 1f, 0f)
    private var frameStep = 1f
    /**
     * isDisposed is read by the nest's tick loop to tell that this bird has left the list.
     */
    fun dispose() {
        isDisposed = true
        setActive(false)
        nest.removeChild(body)
        seagullSound.stop()
    }

    /**
     * Starts a new path from the current position, keeping the speed and heading.
     */
    fun reset() {
        generatePathPublic()
    }

    fun setColor(value: Int) {
        // An unchanged color is skipped, so spawnBird also calls applyColorPublic for birds whose
        // color is never set.
        if (color == value) return
        color = value
        applyColorPublic()
    }

    fun setActive(active: Boolean) {
        if (this.active == active) return
        this.active = active
        // The next tick's dt then counts from activation, not from before the bird was inactive.
        if (active) lastTime = Clock.now()
    }

    fun generatePathPublic() {
        var leftward: Boolean
        var v1: Vec3
        var upward: Boolean
        var v2: Vec3
        do {
            // First path: each end is offscreen with probability one half, otherwise inside the
            // margins.
            if (!generated) {
                leftward = Random.nextFloat() < 0.5f
                v1 = randomTarget(leftward)
                upward = Random.nextFloat() < 0.5f
                v2 = randomTarget(upward)
            } else {
                // the new way starts where the previous one finished
                v1 = Vec3(position.x, position.y, position.z)
                // The new start takes the previous finish's offscreen flag, and the new finish is
                // offscreen exactly when the previous start was not.
                leftward = this.upward
                upward = !this.leftward
                v2 = randomTarget(upward)
            }

            // direction vector, used to calc both: way length and speed vector
            direction2d = v2.subtract(v1)
            direction2d.z = 0f
            // Retries while both ends coincide in x and y, because move divides by this length.
            wayLengthSq = direction2d.lengthSquared()
        } while (wayLengthSq == 0f)
        pickAmplitude()
        this.leftward = leftward
        this.upward = upward
        direction2d.normalize()
        if (v1.z < 0 || v1.z > nest.heightRange) {
            Log2.log("UNEXPECTED v1.z=" + v1.z)
        }
        if (v2.z < 0 || v2.z > nest.heightRange) {
            Log2.log("UNEXPECTED v2.z=" + v2.z)
        }
        // Copies keep start, finish and position independent, since move writes position in place.
        start = v1.copy()
        finish = v2.copy()
        position = v1.copy()
        wayPassedLengthSq = 0f
        // Speed and heading are chosen only for the first path; later paths keep the heading left
        // from the previous flight.
        if (!generated) {
            // speed vector
            speed = floor(Random.nextFloat() * (nest.maxSpeed - nest.minSpeed) + nest.minSpeed)
            step2dVector = direction2d.copy()
            // Turn in degrees from minTurn to maxTurn, converted to radians and given a random
            // sign; with the defaults the heading starts 30 to 180 degrees off the straight line.
            var angle = (Random.nextFloat() * (nest.maxTurn - nest.minTurn) + nest.minTurn) * 0.017453292f
            if (Random.nextFloat() < 0.5f) angle = -angle
            val x = step2dVector.x.toDouble()
            val y = step2dVector.y.toDouble()
            step2dVector.x = (x * cos(angle.toDouble()) - y * sin(angle.toDouble())).toFloat()
            step2dVector.y = (x * sin(angle.toDouble()) + y * cos(angle.toDouble())).toFloat()
        }
        stepNormalized = false
        flapCount = 0f
        pausing = false
        flapPhase = 0f
        pickFrameLimit()
        // A one-unit move places and scales the sprite before the first tick.
        move(1f)
        generated = true
        seagullSound.resetTimer()
    }

    fun tick() {
        if (!generated) {
            Log2.log("Bird.tick(), not generated")
            return
        }

        // calc time difference
        if (lastTime == 0L) lastTime = Clock.now()
        val nowTime = Clock.now()
        val dt = nowTime - lastTime
        lastTime += dt

        // Bird reached destination
        if (wayPassedLengthSq >= wayLengthSq) {
            // The nest either disposes this bird or resets it onto a new path; no movement happens
            // this tick.
            nest.removeBird(this)
            return
        }
        if (pausing) {
            pauseTimer -= (dt / DebugFlags.timeScale).toLong()
            if (pauseTimer <= 0) {
                flapCount++
                pausing = false
            }
        } else {
            // frame step, m_FrameRate
            frameCounter++
            if (frameCounter >= frameLimit) {
                // With the nest's frameRate of 40/timeScale, frameStep is 2, so the animation
                // advances every second tick.
                frameLimit += frameStep
                advanceFrame()
            }
        }
        seagullSound.update(dt)
        // Movement continues during pauses, which glide on a fixed frame; speed 80 over a 25 ms
        // tick at timeScale 1 gives a step of 2.
        move(dt / 1000f * speed / DebugFlags.timeScale)
        stepNormalized = false
    }

    private fun move(step: Float) {
        // Pull toward the finish of length step/amplitude: a step of 2 with amplitude 50 gives
        // 0.04.
        tempVector.x = finish.x - position.x
        tempVector.y = finish.y - position.y
        tempVector.z = finish.z - position.z
        tempVector.normalize()
        tempVector.scale(step / amplitude)
        if (!stepNormalized) step2dVector.normalize()
        if (step != 0f) step2dVector.scale(step)
        // Only x and y of the result move the sprite; altitude is set from progress below.
        step2dVector.add(tempVector)
        position.x += step2dVector.x
        position.y += step2dVector.y

        tempVector.x = position.x - start.x
        tempVector.y = position.y - start.y
        tempVector.z = 0f
        val dot = direction2d.dot(tempVector)
        // direction2d has unit length, so this is the square of the signed distance along the
        // start-finish line.
        wayPassedLengthSq = direction2d.lengthSquared() * dot * dot
        // A ratio of squares, so t is the squared fraction of the way: halfway gives t = 0.25.
        val passedRatio = max(0f, wayPassedLengthSq / wayLengthSq)
        var t = min(1f, passedRatio)
        // altitude follows the passed part of the way
        position.z = start.z + (finish.z - start.z) * t
        if (position.z < 0) {
            Log2.log("""
     WARNING: m_vecPosition.z=${position.z}
     m_start.z=${start.z}, m_finish.z=${finish.z}, m_wayPassedLengthSq=$wayPassedLengthSq, m_wayLengthSq=$wayLengthSq
     """.trimIndent())
        }
        if (position.z > nest.heightRange) {
            Log2.log("""
     WARNING: m_vecPosition.z=${position.z}
     m_start.z=${start.z}, m_finish.z=${finish.z}, m_wayPassedLengthSq=$wayPassedLengthSq, m_wayLengthSq=$wayLengthSq
     """.trimIndent())
        }
        // Scale grows with altitude up to heightRange: z = 100 with heightRange 200 and speedScale
        // 1 gives 0.5.
        t = if (position.z / nest.heightRange > 1) 1f else position.z / nest.heightRange
        scale = nest.speedScale * t
        if (scale < 0) scale = abs(scale)
        if (scale > nest.speedScale * 2) {
            Log2.log("PTERO: " + scale + " " + position.z + " " + wayPassedLengthSq + " " + wayLengthSq + ", m_start.z=" + start.z + ", m_finish.z=" + finish.z)
        }
        body.x = position.x
        body.y = position.y
        body.scaleX = scale
        body.scaleY = scale
    }

    private fun randomZ(): Float {
        return nest.heightRange * Random.nextFloat()
    }

    /**
     * Offscreen picks either side beyond the margin with equal chance; otherwise a whole number
     * from margin up to width.
     */
    private fun randomX(offscreen: Boolean): Float {
        val result: Float
        result = if (offscreen) {
            if (Random.nextFloat() < 0.5) -nest.margin else nest.width + nest.margin
        } else {
            floor(Random.nextFloat() * (nest.width - nest.margin)) + nest.margin
        }
        return result
    }

    private fun randomY(offscreen: Boolean): Float {
        if (offscreen) {
            return if (Random.nextFloat() < 0.5) {
                -nest.margin
            } else {
                nest.height + nest.margin
            }
        }
        return floor(Random.nextFloat() * (nest.height - nest.margin)) + nest.margin
    }

    private fun randomTarget(offscreen: Boolean): Vec3 {
        val x: Float
        val y: Float
        val z = randomZ()
        if (offscreen) {
            // rr is 0, 1 or 2 with equal chance: only x beyond the edges, only y beyond the edges,
            // or both.
            val rr = floor(Random.nextFloat() * 3).toFloat()
            if (rr == 0f) {
                x = randomX(offscreen)
                y = randomY(!offscreen)
            } else if (rr == 1f) {
                x = randomX(!offscreen)
                y = randomY(offscreen)
            } else {
                x = randomX(offscreen)
                y = randomY(offscreen)
            }
        } else {
            x = randomX(false)
            y = randomY(false)
        }
        return Vec3(x, y, z)
    }

    private fun advanceFrame() {
        // Steps to the next frame, wrapping to 0 and counting a completed cycle in flapPhase.
        var index = body.frameIndex + 1
        if (index == body.frames.size) {
            flapPhase++
            index = 0
        }
        index++
        body.gotoFrame(index - 1)
        // At this frame the bird stops flapping if pauses lag floor(flapPhase*flapRate) (about one
        // per 20 cycles at 0.05), if speed reaches maxDistance, or if the heading is within
        // turnAngle degrees of the +y axis.
        if (body.frameIndex == nest.flapsBeforePause) {
            if (flapCount < floor((flapPhase * nest.flapRate).toDouble())) {
                pausing = true
            } else if (speed >= nest.maxDistance) {
                pausing = true
            } else {
                // normalize step vector
                step2dVector.normalize()
                stepNormalized = true
                val angle = acos(upVector.dot(step2dVector).toDouble()) * 57.29578f
                if (angle <= nest.turnAngle) pausing = true
            }
            if (pausing) {
                // Holds the frame before flapsBeforePause for the whole pause and draws the pause
                // length.
                body.gotoFrame(nest.flapsBeforePause - 1)
                pickFrameLimit()
            }
        }
    }

    private fun pickFrameLimit() {
        // Sets pauseTimer to a random whole number of milliseconds below nest.pauseTime.
        pauseTimer = floor(Random.nextFloat() * nest.pauseTime).toLong()
    }

    private fun pickAmplitude() {
        amplitude = floor(Random.nextFloat() * (nest.maxAmplitude - nest.minAmplitude)) + nest.minAmplitude
    }

    init {
        // Random starting frame, so birds spawned together are at different wing positions.
        body.gotoFrame((body.frames.size * Random.nextFloat()).toInt())
        frameStep = 20f / DebugFlags.timeScale
        // frameStep = frameRate / (20 / timeScale), read once here, so the nest's frameRate must
        // already be set.
        frameStep = nest.frameRate / frameStep
    }

    fun applyColorPublic() {
        val ct = PixiStage.current().getColorTransform()?.copyOf()
        // Writes this bird's tint into the nest's single shared array, and combine uses it at
        // once, before another bird overwrites it.
        val tint = nest.colorTransform.also { ColorTransform.setTint(it, color, 1f) }
        body.setColorTransform(ColorTransform.combine(ct, tint))
    }

    companion object
}
