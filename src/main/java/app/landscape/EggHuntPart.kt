/*
 * Places the egg-hunt sign for egg 4 on the right water stones. It finds that host clip by name,
 * builds an EggSign at a fixed world point, scales it and attaches it there.
 */
package app.landscape

import app.easteregg.EggSign
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer

class EggHuntPart : LandscapePart() {

	override fun onDetach() {
	}

	override fun onAttachSetup() {
		val eggHunt = context.eggHunt
		val scale = scaleFactor
		val sourceHost = container.getChildByName("rightWaterStones_mc") as DisplayObjectContainer
		val index = 4
		val egg = eggHunt.getEgg(index)
		val sign = EggSign(egg, requiredContext)
		sign.setWorldPosition2(sourceHost, 482f, 865.95f)
		sign.scale = scale * 0.95f
		sign.setDistanceMeters(200f)
		sourceHost.addChild(sign)
	}
}
