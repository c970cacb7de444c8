/*
 * Overlays an animated clip on a cloud and crossfades between the clip and the cloud's own body
 * while the clip gently sways and bobs. A ticker calls update repeatedly. Each pass measures the
 * time since construction, applies the fade stage for that time, and then sets scale, pivot,
 * rotation and position. When the last fade ends, the effect disposes itself, which stops the
 * ticker and frees the cloud for a new effect.
 */
package clouds

import color.ColorTransform
import app.core.Clock
import app.telemetry.CrashReporting
import app.time.Timer
import math.MathUtil
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureAnimation
import kotlin.math.sin

class CloudEffect(private val cloud: Cloud, val clipSet: TextureAnimation) : DisplayObjectContainer() {
	private val colorTransform = ColorTransform.create()
	private val baseWidth: Float
	private val baseHeight: Float
	private var swayAmount: Float
	private var elapsed = -1L
	var flipX = false
	private var flipY = false
	private val ticker = Timer(66)
	private var startTime: Long
	private val fadeOutStart = 30000.0f

	private val tickListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
		override fun onEvent(event: Any?) {
			onTick()
		}
	}

	init {
		ticker.tickEvent.addListener(tickListener)
		addChild(clipSet)
		// Dividing out the current scale gives the clip's unscaled size, which update uses to
		// match the cloud body's height.
		baseWidth = clipSet.width / clipSet.scaleX
		baseHeight = clipSet.height / clipSet.scaleY
		var swayDisplacement = cloud.windDisplacement
		// The wind is clamped to at least 40, so the sway amplitude is never below 2 degrees; for
		// example, wind 100 gives 5.
		if (swayDisplacement < 40.0f) {
			swayDisplacement = 40.0f
		}
		swayAmount = swayDisplacement / 20
		ticker.start()
		startTime = Clock.currentTimeMs()
	}

	private fun onTick() {
		update()
	}

	private fun update() {
		if (isDisposed) return
		elapsed = Clock.currentTimeMs() - startTime
		applyFade()
		val flipX = if (flipX) -1f else 1f
		val flipY = if (!flipY) 1f else -1f
		val scale = cloud.body.height / baseHeight
		scaleX = flipX * scale
		scaleY = flipY * scale
		pivotX = baseWidth / 2
		pivotY = baseHeight / 2.0f
		val pivotX = baseWidth / 2
		val pivotY = baseHeight / 2
		// The sway in degrees follows the sine of elapsed seconds, so it repeats about every 6.3
		// seconds; it is then converted to radians.
		var r = (swayAmount * sin((elapsed / 1000f).toDouble())).toFloat()
		r = (r * Math.PI / 180f).toFloat()
		rotation = r
		// The clip bobs up and down by 2 around the pivot, twice as fast as the sway.
		val y = pivotY + (2 * sin((2 * elapsed / 1000f).toDouble())).toFloat()
		x = pivotX
		this.y = y
	}

	override fun doDispose() {
		ticker.stop()
		ticker.tickEvent.removeListener(tickListener)
		// Clearing the link lets pickCloud and spawnCloud treat the cloud as free again.
		cloud.extraEffect = null
	}

	// Fades the clip in over the cloud, holds it, then fades the cloud back and disposes itself.
	fun applyFade() {
		// From 0 to 2000 the clip fades in as the body fades out, until 30000 the clip holds with
		// the body hidden, from 30000 to 32000 they fade back, and past that point the effect
		// disposes itself; for example, at 31000, c is 1000 and both alphas are 0.5.
		if (elapsed < 2000) {
			clipSet.isVisible = true
			val colorKoef = MathUtil.mapRange(elapsed.toFloat(), 0.0f, 2000f, 0.0f, 1.0f)
			clipSet.alpha = colorKoef
			cloud.body.alpha = 1 - colorKoef
		} else if (elapsed > fadeOutStart) {
			val c = elapsed - fadeOutStart
			val fadeInDuration = 2000.0f
			if (c < fadeInDuration) {
				val f = MathUtil.mapRange(c, 0.0f, fadeInDuration, 0.0f, 1.0f);
				clipSet.alpha = 1 - f
				cloud.body.alpha = f
			} else {
				cloud.body.alpha = 1.0f
				CrashReporting.instance.setBoolKey("disposed", isDisposed)
				// This check keeps dispose from running twice.
				if (!isDisposed) {
					dispose()
				}
			}
		} else {
			clipSet.setColorTransform(colorTransform)
			cloud.body.alpha = 0.0f
		}
	}
}
