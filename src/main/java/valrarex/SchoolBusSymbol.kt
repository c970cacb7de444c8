/*
 * A school bus car actor that sets its size and headlight position and randomly shows some of the
 * seven kid figures in its cabin. Tinting colors the body normally and gives the visible kids the
 * light transform. A press plays one of two sounds.
 */
package valrarex

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import app.registry.Registry
import app.street.StreetLife
import kotlin.random.Random

class SchoolBusSymbol(streetLife: StreetLife): CarActor(streetLife, "SchoolBusSymbol") {

    companion object {}

    init {
        width = 386f
        height = 23.2f
        setSize(0.1f, 0.1f)
        addHeadLight(178f, -39f)
        setSize(35f, 25f)
        defaultSymbolNames = arrayOf<String>(Registry.getSymbolName(4))

        // let kids appear
        val cabin = container.getChildByName("cabin") as DisplayObjectContainer
        val kids = cabin.getChildByName("kids") as DisplayObjectContainer
        // Kids k1 to k7 each stay visible independently with an 80% chance.
        for (i in 1..7) {
            val kid = kids.getChildByName("k$i")
            kid.isVisible = (Random.nextFloat() < 0.8)
        }

    }

    override fun applyTint(dob: DisplayObject) {
        val body_ = dob as DisplayObjectContainer
        val body = body_.getChildByName("body")
        body.setColorTransform(colorTransform)
        val kids = body_.getChildByName("kids") as DisplayObjectContainer
        for (i in 1..7) {
            val kid = kids.getChildByName("k$i")
            // Hidden kids are left untinted.
            if (kid.isVisible) kid.setColorTransform(lightColorTransform)
        }
        body.setColorTransform(colorTransform)
    }

    override fun onPress() {

        // Variant 1 plays the applause sound, and any other variant plays the ouch sound.
        if (pickSignalVariant() == 1) {
            this.playSound("bus_applause", 1f)
        } else {
            this.playSound("bus_ouch", 1f)
        }

    }

}
