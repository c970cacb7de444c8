/*
 * When attached, places the sign for egg 2 of the egg hunt onto the front ground container. This
 * needs frontLand_mc/ground_mc to already exist in the scene tree; the unchecked cast throws if
 * that path does not give a container.
 */
package app.landscape2

import landscape2.LandscapePart
import app.easteregg.EggSign
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil

class EggHuntLayer : LandscapePart() {
    override fun onAttachSetup() {
        val eggHuntModel = context2.eggHunt
        val scale = scaleFactor
        val groundObject = DisplayUtil.getChildByPath(container, "frontLand_mc/ground_mc")
        val groundContainer = groundObject as DisplayObjectContainer
        val egg = eggHuntModel.getEgg(2)
        val sign = EggSign(egg, requiredContext)
        sign.setWorldPosition2(groundContainer,663.7f,451.34998f)
        // The sign's size follows the landscape scale factor, reduced to 65 percent.
        sign.scale = scale * 0.65f
        sign.rotation = 0f
        sign.setDistanceMeters(200f)
        // Index 0 puts the sign behind the ground's other children.
        groundContainer.addChildAt(sign, 0)
    }

    override fun onDetach() {}
}
