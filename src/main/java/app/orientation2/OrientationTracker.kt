/*
 * Turns accelerometer readings into a smoothed pitch and roll pose for the landscape, and also
 * detects shakes. Setting sensorActive subscribes to a SensorReader. Each reading then goes
 * through shake detection and, only while enabled is true, through tilt conversion into
 * tiltAngles. tiltChangeEvent fires when the pose moves far enough. updateTiltAngles asserts the
 * main thread, so readings must arrive there.
 */
package app.orientation2

import android.hardware.SensorManager
import android.view.Surface
import app.core.Clock
import app.flags.AppBuildInfo
import app.flags.ScreenManager
import gl.particles.Vector2
import kotlin.math.abs
import kotlin.math.asin
import rs.lib.mp.event.EventDispatcher
import parallax.LandscapePresenter

class OrientationTracker : LandscapePresenter {
    /**
     * Resetting the smoothed values to NaN makes the first reading after activation start the
     * filter, instead of being blended with old values.
     */
    var sensorActive = false
        set(value) {
            if(field==value) return
            field = value
            sensorSource.wanted = value
            if (value) {
                smoothedPitch = Float.NaN
                smoothedRoll = Float.NaN
                sensorSource.changeEvent.listen(sensorListener)
            } else {
                sensorSource.changeEvent.unlisten(sensorListener)
            }
        }
    /**
     * Turning tilt off snaps the pose back to zero. The reader is asked for the faster game rate
     * only while tilt is on.
     */
    var enabled = false
        set(value) {
            if (field == value) return
            field = value
            if (!field) {
                updateTiltAngles(0f, 0f)
            }
            sensorSource.sampleRate = if (enabled) SensorManager.SENSOR_DELAY_GAME else SensorManager.SENSOR_DELAY_UI
        }

    val shakeEvent = EventDispatcher()
    val tiltChangeEvent = EventDispatcher()

    private val sensorSource = SensorReader()
    private var lastShakeTime: Long = 0
    private var shakeCount = 0
    private var lastSampleTime: Long = 0
    private var lastTriggerTime: Long = 0
    private var lastValues: FloatArray = FloatArray(3)
    val tiltAngles: Vector2 = Vector2()
    override val eventDispatcher: EventDispatcher get() = tiltChangeEvent
    override val pose: Vector2 get() = tiltAngles
    private var smoothedPitch = Float.NaN
    private var smoothedRoll = Float.NaN

    private val sensorListener: (Any?) -> Unit = { value ->
        val values = checkNotNull(value) as FloatArray
        detectShake(values)

        if (enabled) {
            // The default axes are values[0] and values[2]. At 90 and 270 degree screen rotations,
            // values[1] takes the place of values[0], and it is negated for 90.
            var x = values[0]
            var y = values[2]
            val rotation = ScreenManager.getRotation()
            if (rotation == Surface.ROTATION_90) {
                x = -values[1]
                y = values[2]
            } else if (rotation == Surface.ROTATION_270) {
                x = values[1]
                y = values[2]
            }
            // Dividing by 9.8 expresses each axis as a fraction of gravity, so asin below receives
            // a sine.
            val pitch = x / 9.8f
            val roll = y / 9.8f
            // smooth
            val alpha = 0.05f
            // An exponential filter with weight 0.05: a previous 0.5 and a new 1.0 give 0.525.
            val smoothedPitch = if (this.smoothedPitch.isNaN()) pitch else (1 - alpha) * this.smoothedPitch + alpha * pitch
            val smoothedRoll = if (this.smoothedPitch.isNaN()) roll else (1 - alpha) * this.smoothedRoll + alpha * roll
            this.smoothedPitch = smoothedPitch
            this.smoothedRoll = smoothedRoll
            var newPitch = asin(-smoothedPitch)
            // asin returns NaN outside minus 1 to 1, which readings above gravity can reach, so
            // the limit angle is used instead.
            if (newPitch.isNaN()) newPitch = if (smoothedPitch < 0) Math.PI.toFloat() / 2 else -Math.PI.toFloat() / 2
            if (AppBuildInfo.isSupportedDevice()) newPitch *= 2f
            if (abs(newPitch) > Math.PI / 2) newPitch = if (newPitch > 0) Math.PI.toFloat() / 2f else -Math.PI.toFloat() / 2f
            // 50 degrees
            var maxPitch = 0.87266463f
            if (newPitch > maxPitch) newPitch = maxPitch
            if (newPitch < -maxPitch) newPitch = -maxPitch
            // pitch goes from -1 to 1; angle range is 3.14 so: pitch*3.14/2
            newPitch = ((newPitch / maxPitch * Math.PI / 2).toFloat())
            // 20 degrees, range up to 80 degrees
            val rMin = 0.34906584f
            var rRange = 1.0471976f
            var newRoll = asin(smoothedRoll)
            if (newRoll.isNaN()) newRoll = Math.PI.toFloat() / 2
            if (newRoll < rMin) newRoll = rMin
            // Maps roll from rMin up to rMin plus rRange onto minus pi/4 to pi/4. For example,
            // rMin gives -0.785 and rMin plus rRange gives 0.785.
            newRoll = (((newRoll - rMin) / rRange - 0.5) * Math.PI / 2).toFloat()
            updateTiltAngles(newPitch, newRoll)
        }

        Unit
    }


    /**
     * Counts shakes from jumps in the sum of values[1] and values[2]. It fires shakeEvent when a
     * second jump comes within 500 ms of the previous one, and at most once per second.
     */
    private fun detectShake(values: FloatArray) {
        val now = Clock.currentTimeMs()
        if (now - lastShakeTime > 500) {
            shakeCount = 0
        }
        if (now - lastSampleTime > 100) {
            val diffX = values[1] + values[2] - lastValues[1] - lastValues[2]
            // Readings are sampled at most every 100 ms. A change of 4 over 110 ms gives about
            // 364, which is above the 350 threshold.
            val speed: Float = abs(diffX) / (now - lastSampleTime) * 10000
            if (speed > 350) {
                shakeCount++
                if (shakeCount >= 2 && (now - lastTriggerTime > 1000)) {
                    lastTriggerTime = now
                    shakeCount = 0
                    shakeEvent.fire(null)
                }
                lastShakeTime = now
            }
            lastSampleTime = now
        }
        // Update last accelerometer values.
        lastValues[0] = values[0]
        lastValues[1] = values[1]
        lastValues[2] = values[2]
    }

    private fun updateTiltAngles(pitch: Float, roll: Float) {
        Clock.mainThreadInstance().assertThread()
        // A change is ignored only if pitch moves less than 0.01 and roll moves less than 0.05, so
        // small jitter fires no event.
        if (abs(tiltAngles.components[0] - pitch) < 0.01f) {
            if (abs(tiltAngles.components[1] - roll) < 0.05f) return
        }
        tiltAngles.components[0] = pitch
        tiltAngles.components[1] = roll
        tiltChangeEvent.fire(null)
    }

}
