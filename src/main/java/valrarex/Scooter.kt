// The first commit holds no art for the car-traffic scooter (vehicle.VespaVehicle is the
// motorbike traffic's own, with riders, and is no CarActor): its symbols show only if the
// landscape's sprite sheet has them.
package valrarex

import app.lamp.BeaconLight
import app.street.StreetLife
import rs.lib.mp.pixi.TextureBitmap as Sprite

/** A scooter in the car traffic, sized like the Vespa; with the siren on it carries a beacon. */
open class Scooter(streetLife: StreetLife, symbolName: String = "ScooterSymbol") :
    CarActor(streetLife, symbolName) {
    /** Set before the scooter is added to the stage; the beacon is built then. */
    var sirenOn = false

    init {
        val scale = streetLife.sceneScale
        // At sceneScale 1, vexScale is 0.35, so the rider sits at (-10.5, -25.2).
        val vexScale = 0.35f * scale
        setBaseScale(160f)
        setSize(0.06f, 0.15f)
        addHeadLight(42f, -91f)
        setHeadLightPosition(140f, 50f)
        seatOffset.setPosition(-30 * vexScale, -72 * vexScale)
        accelerationFactor = scale * 0.0001f
        defaultSymbolNames = arrayOf("scooter-01", "scooter-02", "scooter-03", "scooter-04")
    }

    override fun doAdded() {
        super.doAdded()
        if (!sirenOn) return
        // The beacon is the ambulance's, at the scooter's smaller scale.
        val zf = landscapeVectorScale * 0.35f
        val spriteTree = streetLife.actorsSpriteTree
        val lamp = spriteTree.getDisplayObject("BeaconLight_Lamp") as Sprite
        val ray = spriteTree.getDisplayObject("BeaconLight_Ray") as Sprite
        val light = BeaconLight(lamp, ray)
        light.name = "beaconLight_mc"
        light.setRayScale(zf)
        light.setRayLength(150 * zf)
        light.speed = 20f
        light.y = -100 * zf
        light.setColorLight(0x70A6FF)
        container.addChild(light)
        beacon = light
        setLightsOn(true)
        refreshLights()
    }

    override fun doRemoved() {
        beacon?.let {
            if (!it.isDisposed) it.dispose()
        }
        beacon = null
        super.doRemoved()
    }

    override fun onPress() {
        if (sirenOn) {
            playSound("ambulance_siren", 1f)
        }
    }
}
