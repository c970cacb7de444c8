/*
 * Produces a value that wanders around a base. A timer ticks, and each tick moves the value from
 * fromValue toward a random target within [base−lowerRange, base+upperRange] by a SpeedCurve
 * offset. On arrival it snaps to the target and picks the next one. Changes to the base, range or
 * rate set fromValue to NaN, so the next tick restarts from the base. setEnabled starts or stops
 * the timer, and each moving tick dispatches changed.
 */
package wind

import app.core.DebugFlags
import rs.lib.mp.event.EventDispatcher
import app.telemetry.CrashReporting
import app.time.Timer
import app.time.TimeUtils
import kotlin.random.Random

class WindInterpolator {
    private var baseValue = 0f
    private var value = 0f
    private var lowerRange = 0f
    private var upperRange = 0f
    private var targetValue = 0f
    private var fromValue = 0f
    private var startTime = 0L
    private var enabled = false
    private var oscillating = false
    private var oscillateStep = 0.05f
    private var curve: SpeedCurve
    val changed = EventDispatcher()
    private var rate = 25f
    /**
     * The initial period of 40 ms times timeScale is replaced whenever setRate calls
     * updateTimerPeriod.
     */
    private val timer: Timer = Timer((40 * DebugFlags.timeScale).toLong())

    init {
        curve = QuadraticSpeedCurve(1f, 5f)
        fromValue = Float.NaN
        setRange(2.0f)
        timer.tickEvent.add(::interpolationTick)
    }

    private fun oscillate() {
        if (Math.abs(value + oscillateStep) > 10f) {
            oscillateStep = - oscillateStep
        }
        value += oscillateStep
        dispatch()
    }

    private fun dispatch() {
        changed.dispatch(null)
    }

    private fun computeMax(): Float =
        baseValue + upperRange

    private fun computeMin(): Float =
        baseValue - lowerRange

    private fun interpolationTick(timer: Timer) {
        if (oscillating) {
            oscillate()
            return
        }
        if (fromValue.isNaN()) {
            startInterpolation(baseValue)
            return
        }
        // Seconds elapsed since startInterpolation recorded startTime.
        val time = ((TimeUtils.now() - startTime) / 1000f).toFloat()
        var speed = curve.speedAt(time).toFloat()
        // The curve offset is always non-negative, so it is negated when the target lies below
        // fromValue.
        if (targetValue - fromValue < 0) {
            speed = -speed
        }

        value = fromValue + speed

        // Target reached: settle on it and pick the next one
        if (Math.abs(speed) > Math.abs(targetValue - fromValue)) {
            value = targetValue
            dispatch()
            startInterpolation(value)
            return
        }
        dispatch()
    }

    private fun invalidate() {
        fromValue = Float.NaN
    }

    private fun setUpperRange(v: Float) {
        if (upperRange == v) return
        upperRange = v
        invalidate()
    }

    private fun setLowerRange(v: Float) {
        if (lowerRange == v) return
        lowerRange = v
        invalidate()
    }

    private fun startInterpolation(from: Float) {
        fromValue = from
        startTime = TimeUtils.now()
        // The target is uniform across the range; with base 5 and range 1, it falls between 4 and
        // 6.
        targetValue = computeMin() + Random.nextFloat() * (computeMax() - computeMin())
    }

    private fun updateTimerPeriod() {
        // rate is ticks per second: rate 5 at timeScale 1 gives a 200 ms delay, and coerceAtLeast
        // keeps the delay from going negative.
        val delay = 0f.coerceAtLeast(1000 / rate * DebugFlags.timeScale).toLong()
        timer.setDelay(delay)
    }

    private fun syncTimer() {
        val shouldRun = enabled
        if (timer.isRunning() == shouldRun) {
            return
        }
        if (shouldRun) {
            timer.start()
        } else {
            timer.stop()
        }
        // Invalidating on stop makes a restarted timer begin again from the base value.
        if (!shouldRun) {
            invalidate()
        }
    }

    fun dispose() {
        timer.tickEvent.remove(::interpolationTick)
        timer.stop()
    }

    fun getValue(): Float =
        value

    fun isEnabled(): Boolean =
        enabled

    fun setValue(v: Float) {
        // A NaN base is reported and ignored, so the previous base stays in effect.
        if (v.isNaN()) {
            CrashReporting.recordException(IllegalStateException("v is NaN"))
            return
        }
        if (baseValue == v) {
            return
        }
        baseValue = v
        // The value jumps to the new base at once, and the next tick starts a fresh interpolation
        // from there.
        value = v
        invalidate()
    }

    fun setRate(value: Float) {
        if (rate == value) return
        rate = value
        updateTimerPeriod()
        invalidate()
    }

    fun setCurve(curve: SpeedCurve) {
        // This does not invalidate, so an interpolation already under way switches to the new
        // curve on its next tick.
        this.curve = curve
    }

    fun setEnabled(value: Boolean) {
        if (enabled == value) {
            return
        }
        enabled = value
        syncTimer()
    }

    fun setRange(range: Float) {
        if (upperRange == range && lowerRange == range) {
            return
        }
        setUpperRange(range)
        setLowerRange(range)
        invalidate()
    }

    // Offset covered after the given time under constant acceleration
    class QuadraticSpeedCurve(initialSpeed: Float, acceleration: Float) :
        SpeedCurve(initialSpeed, acceleration) {
        /**
         * With initialSpeed 1 and acceleration 5, the offset at t=2 is 1·2 + 5·4/2 = 12.
         */
        override fun speedAt(time: Float): Float =
            initialSpeed * time + acceleration * time * time / 2.0f
    }

    abstract class SpeedCurve(
        val initialSpeed: Float,
        val acceleration: Float
    ) {
        abstract fun speedAt(time: Float): Float
    }
}
