/*
 * Animates a display object's horizontal scale as though it swung through an angle between
 * minAngle and maxAngle degrees. The ticker calls advance, which moves angle toward targetAngle at
 * speed degrees a second and stops the ticker on arrival. applyTransform then rebuilds the
 * target's custom matrix. swingToMin and swingToMax set the target angle and restart the ticker,
 * and setTarget swaps objects, restoring the old one's position and size.
 */
package house.room

import app.time.Timer
import gl.particles.Vector2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MatrixOps

class Pendulum(target: DisplayObject? = null) {
    companion object

    /**
     * Filled by measureScale on attach; reused as width and height when a target is released and
     * as the x shift in mode 2.
     */
    private val offset = Vector2()
    private lateinit var dob: DisplayObject
    private lateinit var location: Vector2

    /**
     * Current angle in degree
     */
    private var angle = 0f
    private var minAngle = 0f
    private var maxAngle = 180f
    private var targetAngle = 0f
    private var speed = 540f

    /**
     * Transform mode, 1 or 2; selects the x origin of the scaling
     */
    private var mode = 1
    private val ticker: Timer
    private val tickListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            advance()
        }
    }
    val maximumAngle get() = this.maxAngle

    private fun attachTarget(newTarget: DisplayObject) {
        // Puts the old target back at its saved location and size before switching.
        if (this::dob.isInitialized && this.dob === newTarget) return
        if (this::dob.isInitialized) {
            val oldTarget = dob
            oldTarget.x = location.x
            oldTarget.y = location.y
            DisplayUtil.setWidthOf(oldTarget, offset.x)
            DisplayUtil.setHeightOf(oldTarget, offset.y)
        }

        this.dob = newTarget
        newTarget.customTransform = MatrixOps.createIdentity3()
        location = Vector2(newTarget.x, newTarget.y)
        DisplayUtil.measureScale(newTarget, offset)
    }

    fun swingToMin() {
        if (angle <= minAngle) return
        targetAngle = minAngle
        ticker.restart()
    }

    /**
     * Horizontal scale is -(angle - 90) / 90: angle 0 gives 1, 90 gives 0 (collapsed) and 180
     * gives -1 (mirrored). Mode 2 shifts by -offset.x before scaling and adds it back afterward,
     * so it scales about x = offset.x instead of 0. Other modes leave the matrix as it is but
     * still report it updated.
     */
    private fun applyTransform() {
        var handpivotY: Float
        if (!this::dob.isInitialized) return
        val target = dob
        val matrix = target.customTransform ?: error("Required value was null.")

        if (mode == 1) {
            MatrixOps.setIdentity(matrix)
            MatrixOps.translate(matrix, 0f, 0f)
            MatrixOps.scale(matrix, -(angle - 90) / 90, 1f)
            handpivotY = target.pivotY
            MatrixOps.translate(matrix, location.x - target.pivotX, location.y - handpivotY)
        } else if (mode == 2) {
            MatrixOps.setIdentity(matrix)
            MatrixOps.translate(matrix, -offset.x, 0f)
            MatrixOps.scale(matrix, -(angle - 90) / 90, 1f)
            handpivotY = target.pivotY
            MatrixOps.translate(
                matrix,
                location.x + offset.x - target.pivotX,
                location.y - handpivotY
            )
        }
        target.customTransformUpdated()
    }

    fun stop() {
        ticker.dispatcher.removeListener(tickListener)
        ticker.stop()
    }

    fun swingToMax() {
        if (angle >= maxAngle) return
        targetAngle = maxAngle
        ticker.restart()
    }

    fun setTarget(value: DisplayObject) {
        if (this::dob.isInitialized && this.dob === value) return
        attachTarget(value)
        applyTransform()
    }

    fun setMaxAngle(value: Float) {
        if (maxAngle == value) return
        maxAngle = value
        applyTransform()
    }

    fun setMode(value: Int) {
        if (mode == value) return
        mode = value
        applyTransform()
    }

    fun setPaused(value: Boolean) {
        ticker.isPaused = value
    }

    /** Swing speed in degrees a second. */
    fun setSpeed(value: Float) {
        speed = value
    }

    /**
     * The step is speed * dt / 1000, e.g. speed 540 and dt 33 give 17.82 degrees; overshooting
     * clamps to targetAngle and stops the ticker.
     */
    fun advance() {
        val dt = ticker.elapsed()

        val da = speed * (dt.toFloat()) / 1000f


        if (targetAngle > angle) {
            angle += da
            if (angle > targetAngle) {
                ticker.stop()
                angle = targetAngle
            }
        } else if (targetAngle < angle) {
            angle -= da
            if (angle < targetAngle) {
                ticker.stop()
                angle = targetAngle
            }
        } else {
            ticker.stop()
        }
        applyTransform()
    }
    /**
     * No transform is applied here; the matrix is first built by setTarget, a setter or a tick.
     */
    init {
        if (target != null) {
            attachTarget(target)
        }
        this.ticker = Timer(33)
        ticker.dispatcher.addListener(tickListener)
    }
}
