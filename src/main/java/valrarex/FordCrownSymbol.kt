/*
 * A car actor that is either a plain car painted from crownColors or, when police is set before
 * sizing, a police car with a logo, a stripe, a flasher and an added beacon light. ensureSizeSet
 * picks the colours, builds the beacon and sets up the logo. applyColorTransforms keeps the police
 * parts and the beacon colour in step with lit and direction. The direction setter flips the logo,
 * and doRemoved disposes of the beacon.
 */
package valrarex

import app.lamp.BeaconLight
import app.random.RandomUtils
import app.registry.Registry
import app.street.StreetLife
import rs.lib.mp.pixi.TextureBitmap as Sprite

class FordCrownSymbol(streetLife: StreetLife) : CarActor(streetLife, "FordCrownSymbol") {
    companion object {
        private val crownColors: IntArray = intArrayOf(0x303030, 0x888888, 0xeeeeee, 0x552726, 0x21324e, 0xb29987)
    }

    @JvmField
    var police: Boolean = false


    init {
        setBaseScale(194f)
        addHeadLight(90f, -26f)
    }

    private fun updatePoliceLogo() {
        val logoMc = this.container.getChildByName("policeLogo")
        logoMc.isVisible = this.police
        if (!this.police) return
        val s = direction
        // The logo faces one way only for direction 2 and is mirrored for every other value.
        logoMc.scaleX = if (s == 2) 1f else -1f
    }

    override fun doRemoved() {
        // The beacon is disposed before super.doRemoved, and clearing the field stops the beacon?.
        // call in applyColorTransforms from reaching a disposed beacon.
        if (beacon != null) beacon!!.dispose()
        beacon = null
        super.doRemoved()
    }


    override var direction: Int
        get() = super.direction
        set(value) {
            if (direction == value) return
            super.direction = value
            if (police) updatePoliceLogo()
        }

    override fun ensureSizeSet() {
        super.ensureSizeSet()
        val spriteTree = streetLife.actorsSpriteTree
        // Beacon size, speed and offsets scale with this; for example, a landscapeVectorScale of 1
        // gives s 0.85, a ray length of 127.5 and a beacon at (-7.65, -50.15).
        val s = landscapeVectorScale * 0.85f
        if (police) {
            colorIndex = 0xFFFFFF
            colorIndex3 = if (direction == 1) 0x70A6FF else 0xff4e4a
        } else {
            colorIndex = RandomUtils.randomElementOf(crownColors)
        }
        defaultSymbolNames = Registry.Companion.defaultSymbolNames()
        updatePoliceLogo()
        if (police) {
            val lampImage = spriteTree.findDisplayObject("BeaconLight_Lamp") as Sprite
            val rayImage = spriteTree.findDisplayObject("BeaconLight_Ray") as Sprite
            val beacon = BeaconLight(lampImage, rayImage)
            this.beacon = beacon
            this.container.addChild(beacon)
            beacon.name = "beaconLight_mc"
            beacon.scaleX = 2f
            beacon.scaleY = 2f
            beacon.setRayLength(150 * s)
            beacon.speed = 20 * s
            beacon.x = -9 * s
            beacon.y = -59 * s
        }
    }

    override fun selectSymbol() {
        if (!police) {
            super.selectSymbol();
            return
        }
        if (pickSignalVariant() == 1) {
            setSymbolNormal("police_radio-01")
        } else {
            setSymbolNormal("police_siren")
        }
    }

    override fun applyColorTransforms() {
        this.container.getChildByName("flasher").isVisible = police
        super.applyColorTransforms()
        // Four possible colours: lit or unlit, crossed with direction 1 or any other direction.
        var beaconColor = if (lit) 0xff4e4a else 0xFDAAA8
        if (direction == 1) beaconColor = if (lit) 0x70A6FF else 0xA8D0FD
        beacon?.setColorLight(beaconColor)
        val stripeMc = this.container.getChildByNameOrNull("policeStripe")
        if (stripeMc != null) {
            stripeMc.isVisible = police
            stripeMc.setColorTransform(colorTransform)
        }
        val logoMc = this.container.getChildByNameOrNull("policeLogo")
        if (logoMc != null) {
            logoMc.isVisible = police
            logoMc.setColorTransform(colorTransform)
        }
        updateBeacon();

    }
}
