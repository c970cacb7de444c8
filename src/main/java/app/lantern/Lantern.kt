/*
 * Represents one lantern with two lamps. On attach it builds a LanternLamp for each side, offset
 * by ±30 × scaleFactor, then applies sway and colors. Colors are re-rendered for the lantern's
 * pseudoZ on whole-landscape, day or light changes. Sway reads the wind cached by the parent
 * Lanterns.
 */
package app.lantern

import color.ColorTransform
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap as Sprite
import landscape.LandscapeDelta
import yo.lib.mp.model.landscape.eggHunt.Egg

class Lantern(z: Float, path: String) : LandscapePart(path) {
	private lateinit var body: Sprite
	private lateinit var leftLamp: LanternLamp
	private lateinit var rightLamp: LanternLamp
	private val bodyTint: FloatArray = ColorTransform.create()
	private val lightTint = ColorTransform.create()

	/**
	 * Read only in onAttachSetup and handed to the right lamp alone, so it must be set before the
	 * lantern is attached.
	 */
	@JvmField
	var egg: Egg? = null

	private fun applyColors() {
		val body = container.getChildByNameOrNull("body") as DisplayObject
		context.renderLayer(bodyTint, pseudoZ)
		context.renderLayer(lightTint, pseudoZ, "light")
		body.setColorTransform(bodyTint)
		leftLamp.applyColors(bodyTint, lightTint)
		rightLamp.applyColors(bodyTint, lightTint)
	}

	private fun applySway() {
		// The parent must be a Lanterns, or this cast throws. The cached wind is negated before it
		// is applied to both lamps.
		var grassPush = -(parent as Lanterns).lastWind
		leftLamp.glow.setForce(grassPush)
		rightLamp.glow.setForce(grassPush)
	}

	override fun onUpdate(delta: LandscapeDelta) {
		if (delta.all || delta.day || delta.light) {
			applyColors()
		}
	}

	fun refreshSway() {
		applySway()
	}

	override fun onAttachSetup() {
		val lantern = container
		lantern.isInteractive = false
		val bodyOffset = 30 * scaleFactor
		val leftLampItem = lantern.getChildByName("leftLamp") as DisplayObjectContainer
		val rightLampItem = lantern.getChildByName("rightLamp") as DisplayObjectContainer
		leftLamp = LanternLamp(this, leftLampItem, -bodyOffset)
		rightLamp = LanternLamp(this, rightLampItem, bodyOffset)
		body = lantern.getChildByName("body") as Sprite
		body.isInteractive = false
		rightLamp.setEgg(egg)
		applySway()
		applyColors()
	}

	override fun onDetach() {
		leftLamp.dispose()
		rightLamp.dispose()
	}

	init {
		pseudoZ = z
	}
}
