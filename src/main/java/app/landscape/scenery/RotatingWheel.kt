/*
 * Spins the part's "wheel" child at a rate set by the wind. Weather updates recompute the rate,
 * and each frame tick advances the rotation by the rate times the elapsed seconds. Weather or
 * light updates recolor the body and the light for this part's layer.
 */
package app.landscape.scenery

import app.landscape.widgets.DecorSprite
import color.ColorTransform
import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import kotlin.math.PI

/**
 * A wheel that rotates depending on wind speed
 */
class RotatingWheel(path: String, scale: Float): LandscapePart(path) {
    private lateinit var wheel: rs.lib.mp.pixi.DisplayObject
    private var body: DisplayObject? = null
    private var light: DisplayObject? = null
    /**
     * Holds the spin rate per second of frame time; its sign follows the sign of the wind speed.
     */
    private var angle = 0f
    private val colorTransform = ColorTransform.create()
    private val tickListener = object : rs.lib.mp.event.ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            val ticks = (event as Number).toLong()
            applyTick(ticks)
        }

        private fun applyTick(ticks: Long) {
            val dt = context2.renderer.frameTimer.deltaMs / 1000f
            // The step uses the frame timer's delta, not the tick count; for example, a rate of
            // 0.157 over a 16 ms frame adds about 0.0025.
            wheel.rotation += angle * dt
        }
    }

    init {
        pseudoZ = scale
        addChild2(DecorSprite("base", scale))
    }

    override fun onUpdate(delta: LandscapeDelta) {
        // updateAngle also reapplies the transform, so a change to light alone only needs
        // applyTransform.
        if (delta.all || delta.weather) {
            updateAngle()
        } else if (delta.light) {
            applyTransform()
        }
    }

    fun updateAngle() {
        val windSpeed = context2.windSpeed
        // The rate grows with the square of the wind speed: 3 gives 9·π/180 ≈ 0.157. Squaring
        // drops the sign, so for -3 the rate is negated below.
        angle = (windSpeed * windSpeed * PI / 180.0).toFloat()
        if (windSpeed < 0) {
            angle = -angle
        }
        applyTransform()
    }

    fun applyTransform() {
        context2.renderLayer(colorTransform, pseudoZ)
        // Without a body child, the whole wheel is tinted.
        val bodyDisplayObject = body ?: wheel
        DisplayUtil.setColorTransform3(bodyDisplayObject, colorTransform)
        light?.let {
            it.isVisible = context2.weather.isLightOn()
            if (it.isVisible) {
                val lightColorTransform = it.requestColorTransform()
                context2.renderLayer(lightColorTransform, pseudoZ, "light")
                it.applyColorTransform()
            }
        }
    }

    override fun onAttachSetup() {
        context2.renderer.frameTimer.onTick.addListener(tickListener)

        // The container must have a child named "wheel", otherwise the !! throws.
        wheel = container.getChildByNameOrNull("wheel")!!
        val wheelObject = wheel
        if (wheelObject is DisplayObjectContainer) {
            body = wheelObject.getChildByNameOrNull("body")
            light = wheelObject.getChildByNameOrNull("light")
        }
        updateAngle()
    }

    override fun onDetach() {
        context2.renderer.frameTimer.onTick.removeListener(tickListener)
    }
}
