/*
 * Places egg 6 of the scene's egg hunt as a sign at a fixed world position on the "secondLine"
 * container during attach setup, scaled to 0.65 of the scene scale.
 */
package app.scene2

import app.easteregg.EggSign
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer

class EggHuntLayer : LandscapePart() {

    override fun onAttachSetup() {
        val eggHunt = context2.eggHunt
        val scale = scaleFactor

        val secondLine = container.getChildByName("secondLine") as DisplayObjectContainer

        val egg = eggHunt.getEgg(6)
        val eggSign = EggSign(egg, requiredContext)

        eggSign.setWorldPosition2(secondLine, 975.5f, 396f)
        eggSign.scale = scale * 0.65f
        eggSign.setDistanceMeters(310f)
        // Index 0 puts the sign beneath the container's other children.
        secondLine.addChildAt(eggSign, 0)
    }

    override fun onDetach() {
    }
}
