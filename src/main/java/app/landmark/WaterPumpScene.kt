/*
 * Tints a pump's body, wheel and vane with the landscape's 1200 layer and turns the wheel on each
 * frame tick at a wind-derived rate. onAttachSetup finds the children, colors them, then
 * subscribes the tick listener that onDetach removes.
 */
package app.landmark

import color.ColorTransform
import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import kotlin.math.PI

class WaterPumpScene: LandscapePart("waterPump") {

	private var snow: DisplayObject? = null
	private lateinit var body: DisplayObject

	private lateinit var wheel: DisplayObject
	private lateinit var vane: DisplayObject
	private var angleRad: Float = 0f
	/**
	 * One stored instance, so onDetach removes the same listener that onAttachSetup added.
	 */
	private val wheelListener = WheelListener()

	private inner class WheelListener: ObjectEventListener<Any?> {
		override fun onEvent(event: Any?) {
			onTick((event as Number).toLong())
		}

		fun onTick(timeMs: Long) {
			val dt = timeMs / 1000f
			// Rotation advances by angleRad per second of frame time, in the wind's direction.
			val delta = angleRad * dt
			wheel.rotation += delta
		}
	}

	/**
	 * For windSpeed 3, angleRad = 9π/180 ≈ 0.157, so a 16 ms tick turns the wheel about 0.0025
	 * rad; windSpeed -3 gives -0.157.
	 */
	private fun updateColors() {
		// Wheel speed grows with the square of the wind speed and keeps the wind's sign
		angleRad = (context2.windSpeed * context2.windSpeed * PI / 180.0f).toFloat()
		if (context2.windSpeed < 0f) angleRad = -angleRad
		val bt = body.requestColorTransform()
		context2.renderLayer(bt, 1200f)
		body.applyColorTransform()
		val wheelTransform = wheel.requestColorTransform()
		// Wheel and vane copy the body's transform, so all three share one tint.
		ColorTransform.copy(bt, wheelTransform)
		wheel.applyColorTransform()

		val vaneTransform = vane.requestColorTransform()
		ColorTransform.copy(bt, vaneTransform)
		vane.applyColorTransform()

		val pseudoZ = 1200f
		if (snow != null) {
			val tt = snow!!.requestColorTransform()
			context2.renderLayer(tt, pseudoZ, "snow")
			snow!!.applyColorTransform()
		}
	}

	override fun onUpdate(delta: LandscapeDelta) {
		// Weather counts here because wind speed feeds angleRad.
		if (delta.all || delta.weather || delta.light) updateColors()
	}

	override fun onAttachSetup() {
		snow = container.getChildByNameOrNull("snow")
		// Without a "body" child the whole container is tinted.
		body = container.getChildByNameOrNull("body") ?: container
		vane = container.getChildByName("vane")
		wheel = container.getChildByName("wheel")
		updateColors()
		context2.renderer.frameTimer.tickEvent.addEventListener(wheelListener)
	}

	override fun onDetach() {
		context2.renderer.frameTimer.tickEvent.removeEventListener(wheelListener)
	}
}
