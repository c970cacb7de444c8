/*
 * Colours one house's layer from the scene's render layers, switching between the main and light
 * transforms depending on whether the house's cafe room light is on. A listener on that light's
 * onSwitch event reapplies the colours at each switch; it is added at attach setup and removed at
 * detach, and the colours are also reapplied on all- or light-flagged updates.
 */
package app.scene2

import landscape.LandscapeDelta
import landscape2.LandscapePart
import color.ColorTransform
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import town.houses.FirstLineHouse3

class HouseColorLayer(path: String, private val house: FirstLineHouse3) : LandscapePart(path) {

    private val houseListener = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            onHouseUpdate()
        }
    }

    private fun onHouseUpdate() {
        applyHouseColors()
    }

    private fun applyHouseColors() {
        val isOperational = house.cafeRoom.light.isOn
        val winterMainTransform = ColorTransform.create()
        val winterLightTransform = ColorTransform.create()
        // Declared var because it is replaced by the "body" child when the container has a "snow"
        // child.
        var target = dob ?: throw IllegalStateException("Required value was null.")

        context2.renderLayer(winterMainTransform, 225f)
        context2.renderLayer(winterLightTransform, 225f, "light")

        if (target is DisplayObjectContainer) {
            container.getChildByNameOrNull("snow")?.let { snow ->
                if (isOperational) {
                    snow.setColorTransform(winterLightTransform)
                } else {
                    val snowTransform = ColorTransform.create()
                    context2.renderLayer(snowTransform, 225f, "snow")
                    snow.setColorTransform(snowTransform)
                }
                target = container.getChildByName("body")
            }
        }

        if (isOperational) {
            target.setColorTransform(winterLightTransform)
        } else {
            target.setColorTransform(winterMainTransform)
        }
    }

    override fun onInit() {
        setPseudoZ(225f)
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all) {
            onHouseUpdate()
            return
        }
        if (delta.light) {
            applyHouseColors()
        }
    }

    override fun onAttachSetup() {
        house.cafeRoom.light.onSwitch.add(houseListener)
        onHouseUpdate()
    }

    override fun onDetach() {
        house.cafeRoom.light.onSwitch.remove(houseListener)
    }
}
