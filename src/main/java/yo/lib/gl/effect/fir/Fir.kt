package yo.lib.gl.effect.fir

import app.seasonal.LampSource
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpPixiRenderer
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/**
 * One fir tree of a landscape, built on its container: the branches sway with the wind on the
 * renderer's frame timer while playing; the "snow" child shows only in winter and the "garland"
 * child while the lamp source shows garlands; [updateLight] tints the body, the snow and, at
 * night, the garland lights.
 */
class Fir(
    private val dob: DisplayObjectContainer,
    private val renderer: MpPixiRenderer,
    private val winter: Boolean,
    private val lamps: LampSource
) {
    private val snow: DisplayObject? = dob.getChildByNameOrNull("snow")
    private val garland: DisplayObject? = dob.getChildByNameOrNull("garland")
    private val body: DisplayObject = dob.getChildByNameOrNull("body") ?: dob
    private val baseRotation = dob.rotation
    private var windSpeed = 0f
    private var phase = 0f
    private var playing = false

    private val tickListener = ObjectEventListener<Any?> {
        sway(renderer.frameTimer.delta)
    }

    private val garlandListener = ObjectEventListener<Any?> {
        updateGarland()
    }

    init {
        snow?.isVisible = winter
        lamps.garlandsVisibleEvent.addListener(garlandListener)
        updateGarland()
    }

    private fun updateGarland() {
        garland?.isVisible = lamps.isGarlandsVisible()
    }

    fun setPlay(value: Boolean) {
        if (playing == value) return
        playing = value
        if (value) renderer.frameTimer.onTick.addListener(tickListener) else renderer.frameTimer.onTick.removeListener(tickListener)
    }

    /** Wind speed in metres per second; stronger wind bends the tree further and faster. */
    fun setWindSpeedMs(value: Float) {
        windSpeed = value
        if (!playing) sway(0)
    }

    private fun sway(dtMs: Long) {
        val strength = min(kotlin.math.abs(windSpeed), MAX_WIND) / MAX_WIND
        phase += dtMs * (0.001f + 0.003f * strength)
        if (phase > 2 * PI.toFloat()) phase -= 2 * PI.toFloat()
        // The tree leans with the wind's sign and rocks around that lean.
        val lean = Math.signum(windSpeed) * strength * MAX_LEAN
        dob.rotation = baseRotation + lean + sin(phase) * strength * MAX_ROCK
    }

    fun updateLight(bodyCt: FloatArray, snowCt: FloatArray, lightCt: FloatArray, isNight: Boolean) {
        body.setColorTransform(bodyCt)
        snow?.setColorTransform(snowCt)
        garland?.setColorTransform(if (isNight) lightCt else bodyCt)
    }

    fun dispose() {
        setPlay(false)
        lamps.garlandsVisibleEvent.removeListener(garlandListener)
        dob.rotation = baseRotation
    }

    private companion object {
        const val MAX_WIND = 20f
        /** Radians. */
        const val MAX_LEAN = 0.03f
        const val MAX_ROCK = 0.015f
    }
}
