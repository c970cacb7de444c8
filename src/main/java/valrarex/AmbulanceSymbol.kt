/*
 * Configures a car actor with one lit headlight. While it is added to the street, it carries a
 * beacon light built from the shared actor sprite tree and disposes of it on removal. Pressing it
 * plays one of two sounds.
 */
package valrarex

import app.lamp.BeaconLight
import rs.lib.mp.pixi.TextureBitmap as Sprite
import rs.lib.mp.pixi.SpriteTree as SpriteTreeMaker
import app.street.StreetLife

class AmbulanceSymbol(streetLife: StreetLife) :
    CarActor(streetLife, "AmbulanceSymbol") {

    init {
        setBaseScale(162f)
        addHeadLight(67.5f, -27f)
        setLightsOn(true)
    }

    override fun doAdded() {
        super.doAdded()

        val spriteTree: SpriteTreeMaker = streetLife.actorsSpriteTree
        // Beacon geometry scales with the landscape: vectorScale 2 gives zf 1.7, a ray length of
        // 255 and an offset of (25.5, -146.2).
        val zf = landscapeVectorScale * 0.85f

        // initialize light
        val lamp = spriteTree.getDisplayObject("BeaconLight_Lamp") as Sprite
        val ray = spriteTree.getDisplayObject("BeaconLight_Ray") as Sprite
        beacon = BeaconLight(lamp, ray)
        container.addChild(beacon!!)
        beacon!!.name = "beaconLight_mc"
        beacon!!.scaleX = 2.0f
        beacon!!.scaleY = 2.0f
        beacon!!.setRayScale(zf )
        beacon!!.setRayLength(150 * zf)
        beacon!!.speed = 20f
        beacon!!.x = 15 * zf
        beacon!!.y = -86 * zf

        beacon?.setColorLight(0x70A6FF)
        refreshLights()
    }

    override fun doRemoved() {
        // The beacon is disposed and dropped on removal; doAdded builds a new one each time.
        if (beacon != null && !beacon!!.isDisposed) {
            beacon!!.dispose()
            beacon = null
        }
        super.doRemoved()
    }

    override fun onPress() {
        if (pickSignalVariant() == 1) {
            playSound("ambulance_siren", 1f)
        } else {
            playSound("ambulance_honk", 1f)
        }
    }
}
