/*
 * On attach, adds a sign for egg 3 inside the beacon1 display object, placed at world point (1020,
 * 340) relative to it and set to 50 meters.
 */
package scenery.airport

import app.easteregg.EggSign
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer

class EggHuntBeacon : LandscapePart() {

    override fun onAttachSetup() {
        val eggHunt = context2.eggHunt
        val scale = scaleFactor

        val beacon = container.getChildByName("beacon1") as DisplayObjectContainer
        val egg = eggHunt.getEgg(3)

        val eggSign = EggSign(egg, requiredContext)
        eggSign.setWorldPosition2(beacon, 1020f, 340f)
        eggSign.scale = scale * 0.6f
        eggSign.setDistanceMeters(50f)


        // Index 0 puts the sign first in the beacon's child list.
        beacon.addChildAt(eggSign, 0)
    }

    /**
     * Nothing is removed on detach, so the sign stays in beacon1.
     */
    override fun onDetach() {
    }
}
