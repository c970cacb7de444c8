/*
 * Attaches the sign for egg 5 to the "windMill" child container at local position (440, 463.5), at
 * 0.65 times scaleFactor and a distance of 200 meters.
 */
package app.scene.seasonal

import app.easteregg.EggSign
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer

class WindMillEgg: LandscapePart() {
	override fun onAttachSetup() {
		val eggHunt = context2.eggHunt
		val scale = scaleFactor
		val windMill = container.getChildByName("windMill") as DisplayObjectContainer
		val egg = eggHunt.getEgg(5)
		val sign = EggSign(egg, requiredContext)
		sign.setWorldPosition2(windMill, 440f, 463.5f)
		sign.scale = scale * 0.65f
		sign.setDistanceMeters(200f)
		windMill.addChild(sign)
	}

	override fun onDetach() {

	}
}
