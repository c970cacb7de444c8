/*
 * Drives a wind-sock animation from a wind speed. A WindInterpolator is set up from the speed, and
 * each of its change events calls updateRotation. That call turns the latest interpolated value
 * into the sock's rotation and into the player's frame rate. setActive switches the interpolator
 * on or off, and dispose must detach the listener before the model and player are released.
 */
package smoke

import math.MathUtil
import app.core.DebugFlags
import app.core.Log2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.pixi.TextureAnimation
import wind.WindInterpolator.QuadraticSpeedCurve
import wind.WindInterpolator
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.min

class Smoke(container: DisplayObjectContainer, sockMc: TextureAnimation) {
    /**
     * Fires on every change of windModel, so the rotation keeps following the interpolated value
     * and not just the raw speed.
     */
    private val listener: ObjectEventListener<Any?> = ObjectEventListener { updateRotation() }
    private val sockMc: TextureAnimation
    private val windModel = WindInterpolator()
    private val sockAnimator: MovieClipPlayer
    private var windSpeed = 0f

    init {
        this.sockMc = sockMc
        windModel.setRate(25f)
        windModel.changed.addEventListener(listener)
        // An existing "sock_mc" child is swapped for the new clip at the same child index, which
        // keeps the drawing order. When no such child exists, this code does not add the clip to
        // the container.
        val oldSockMc: DisplayObject? = container.getChildByNameOrNull("sock_mc")
        if (oldSockMc != null) {
            val index = container.getChildren().indexOf(oldSockMc)
            container.removeChild(oldSockMc)
            container.addChildAt(sockMc, index)
            sockMc.name = "sock_mc"
        }
        sockMc.stop()
        sockAnimator = MovieClipPlayer(sockMc)
        sockAnimator.setLoop(true)
        // With a sizeScale of 2, the starting rate is 10.
        sockAnimator.setFrameRate((20f / DebugFlags.sizeScale).toInt())
        updateWindModel()
        updateRotation()
        updateSockAnimation()
    }

    fun dispose() {
        windModel.changed.removeEventListener(listener)
        windModel.dispose()
        sockAnimator.dispose()
    }

    fun setActive(active: Boolean) {
        windModel.setEnabled(active)
        updateSockAnimation()
    }

    fun setWindSpeed(windSpeed: Float) {
        // NaN has to be caught before the equality test, because NaN never equals itself and would
        // otherwise pass that test and reach the model.
        if (windSpeed.isNaN()) {
            Log2.warn("Smoke.setWindSpeed(), windSpeed is Float.NaN")
            return
        }
        // Setting the same speed again does nothing, so the model is not reconfigured for no
        // change.
        if (this.windSpeed == windSpeed) return
        this.windSpeed = windSpeed
        updateWindModel()
        updateRotation()
    }

    private fun updateRotation() {
        // phi is squared, so the sign is taken back from phi below. For example, phi = 5 gives d =
        // 42.5 and a rotation of (90 − 42.5)° ≈ 0.829 rad. phi = −8 gives d = 108.8, which is
        // capped at 90, so windAngle is −90 and the rotation is 180° (π).
        val phi = windModel.getValue()
        val d = phi * phi * 1.7f
        val angle = min(90f, d)
        val windAngle = if (phi < 0) -angle else angle
        sockMc.rotation = ((90 - windAngle) * PI / 180).toFloat()
        val smokeMaxSpeed = 12f
        val smokeMinSpeed = 2f
        val smokeFrameRateMax = 100f
        val fr = MathUtil.mapRange(abs(windSpeed), smokeMinSpeed, smokeMaxSpeed, 0f,
            smokeFrameRateMax).toInt()
        // A mapped rate of 0 leaves the player's previous frame rate in place.
        if (fr != 0) {
            sockAnimator.setFrameRate((fr / DebugFlags.sizeScale).toInt())
        }
        updateSockAnimation()
    }

    private fun updateWindModel() {
        val windModel = windModel
        // For windSpeed = −10, x is 10, so the range is 2, quantum is 1.5 and quantumMax is 0.375.
        val x = abs(windSpeed)
        windModel.setValue(windSpeed)
        windModel.setRange(x / 5)
        val windQuantum = 5
        val quantum = ((x + windQuantum) / 10).absoluteValue
        val quantumMax = quantum / 4
        windModel.setCurve(QuadraticSpeedCurve(quantumMax, quantum))
    }

    private fun updateSockAnimation() {
        val enabled = windModel.isEnabled()
        // The sock animation plays while the wind model is enabled and stops while it is
        // disabled.
        sockAnimator.setPaused(enabled)
    }
}
