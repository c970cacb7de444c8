/*
 * Manages one lamp of a lantern: its GrassItem sways a target, its ground mask lights the ground,
 * and applyColors decides what is shown. On a notable date a heart sprite replaces the lamp.
 * During a visible egg hunt with an egg, an upside-down EggSign replaces it. Otherwise the lamp
 * itself is shown. The light-on and light-off clips and the glow follow whether the weather is
 * dark.
 */
package app.lantern

import app.animation4.GrassItem
import app.easteregg.EggSign
import gl.particles.Vector2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import yo.lib.mp.model.landscape.eggHunt.Egg
import kotlin.math.PI
import kotlin.random.Random

class LanternLamp(private val owner: Lantern, private val container: DisplayObjectContainer, private val dx: Float) {

	private var lanternSprite: EggSign? = null
	private var heartSprite: DisplayObject? = null
	private var egg: Egg? = null
	private var groundMask: DisplayObject? = null
	val glow: GrassItem

	private fun removeGroundMask() {
		groundMask?.let {
			it.parent?.removeChild(it)
		}
	}

	/**
	 * Centers the mask under the lantern body using the body's measured width, shifts it by dx for
	 * this lamp's side, and sets it at the body's measured height. It is inserted at index 0 so it
	 * is drawn behind the lantern.
	 */
	private fun createGroundMask() {
		val mask = owner.findDob("LanternGroundLightMask") ?: error("Required value was null.")
		mask.alpha = 0.3f
		mask.name = "ground_light_mask_${container.name}"
		val parent = container.parent ?: error("Required value was null.")
		val body = parent.getChildByNameOrNull("body") ?: error("Required value was null.")
		val size = Vector2()
		DisplayUtil.measureScale(body, size)
		mask.x = body.x + size.data[0] / 2 + dx
		mask.y = size.data[1]
		parent.addChildAt(mask, 0)
		groundMask = mask
	}

	fun dispose() {
		container.rotation = 0f
		glow.dispose()
		removeGroundMask()
	}

	fun setEgg(egg: Egg?) {
		this.egg = egg
	}

	fun applyColors(bodyColorTransform: FloatArray?, lightColorTransform: FloatArray?) {
		val isNotableDate = owner.context.day.isNotableDate(2)
		val egg = egg
		val isEggHunt = owner.context.eggHunt.isEnabled && owner.context.isVisible() && egg != null
		var sway: DisplayObject = container
		sway.isVisible = !isNotableDate && !isEggHunt
		if (isNotableDate) {
			if (heartSprite == null) {
				val d = owner.findDob("HeartLantern") ?: error("Required value was null.")
				container.parent?.addChild(d)
				heartSprite = d
			}
			heartSprite?.let {
				it.x = container.x
				it.y = container.y
				sway = it
			}
		}
		// Drops the heart once the notable date is over, so a later notable date creates a fresh
		// one.
		if (heartSprite != null && !isNotableDate) {
			if (heartSprite!!.parent != null) {
				container.parent?.removeChild(heartSprite!!)
			}
			heartSprite = null
		}
		if (isEggHunt) {
			if (egg == null) {
				error("Required value was null.")
			}
			if (lanternSprite == null) {
				// The sign sits inside its own container, so the container can be moved to the
				// lamp while the sign keeps its scale and half-turn rotation. Removal later takes
				// that whole container off.
				val lanternSprite = EggSign(egg, owner.requiredContext)
				val sp = DisplayObjectContainer()
				sp.addChild(lanternSprite)
				container.parent?.addChild(sp)
				lanternSprite.scale = owner.scaleFactor * 0.65f
				lanternSprite.rotation = PI.toFloat()
				lanternSprite.setDistanceMeters(owner.pseudoZ)
				this.lanternSprite = lanternSprite
			}
			val sprite = lanternSprite!!.parent!!
			sprite.x = container.x
			sprite.y = container.y + 2 * owner.scaleFactor
		} else {
			val sprite = lanternSprite
			if (sprite != null) {
				container.parent?.removeChild(sprite.parent!!)
				lanternSprite = null
			}
		}
		this.glow.setTarget(sway)
		val isActive = owner.context.weather.isDark
		val body = container.getChildByNameOrNull("body") ?: error("Required value was null.")
		val glow = container.getChildByNameOrNull("glow")
		val light = container.getChildByNameOrNull("light_on") ?: error("Required value was null.")
		val off = container.getChildByNameOrNull("light_off") ?: error("Required value was null.")
		light.isVisible = isActive
		off.isVisible = !isActive
		body.setColorTransform(bodyColorTransform)
		if (glow != null) {
			glow.isVisible = isActive
		}
		if (isActive) {
			light.setColorTransform(lightColorTransform)
			glow?.setColorTransform(lightColorTransform)
		} else {
			off.setColorTransform(bodyColorTransform)
		}
		groundMask?.isVisible = isActive && !isNotableDate
	}

	/**
	 * The sway frequency is randomized per lamp within 5.6 to 8, so each lamp gets its own rate.
	 */
	init {
		glow = GrassItem(this.container)
		glow.setFrequency((0.7f + 0.3f * Random.nextFloat()) * 8)
		glow.setDamping(0.98f)
		createGroundMask()
	}
}
