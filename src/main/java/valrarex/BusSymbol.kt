/*
 * Configures a car actor with one headlight and a symbol name from the registry. By default it
 * hides the second copies of the body, back overlay, roof and cabin parts when its size is set.
 * Pressing it plays one of two sounds.
 */
package valrarex

import app.registry.Registry
import rs.lib.mp.pixi.DisplayObjectContainer
import app.street.StreetLife

class BusSymbol(streetLife: StreetLife) : CarActor(streetLife, "BusSymbol") {
    private var simplified = false

    init {
        setBaseScale(380f)
        setSpeed(23.2f)
        setSize(0.1f, 0.1f)

        addHeadLight(189f, -32f)
        setHeadLightPosition(35f, 25f)

        defaultSymbolNames = arrayOf(Registry.getSymbolName(4))
    }

    /**
     * Read only in ensureSizeSet, so it must be set before that runs to keep the extra parts
     * visible.
     */
    fun setSimplified(value: Boolean) {
        simplified = value
    }

    override fun ensureSizeSet() {
        super.ensureSizeSet()
        if (simplified) {
            return
        }
        // hide extra parts of bus
        val bodyContainer = container.getChildByName("body") as DisplayObjectContainer
        bodyContainer.getChildByName("body2").isVisible = false
        bodyContainer.getChildByName("backOverlay2").isVisible = false
        bodyContainer.getChildByName("roof2").isVisible = false
        val cabinContainer = container.getChildByName("cabin") as DisplayObjectContainer
        cabinContainer.getChildByName("cabin2").isVisible = false
    }

    override fun onPress() {
        if (pickSignalVariant() == 1) {
            playSound("bus_applause", 1f)
        } else {
            playSound("bus_ouch", 1f)
        }
    }
}
