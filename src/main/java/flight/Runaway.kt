package flight

import airport.AirportLayer
import landscape2.LandscapePart

/**
 * The airport's runway: the layer of cars and planes at the runway's baseline, with the [model]
 * that the towers, tracked events and screenshots drive.
 */
class Runaway : LandscapePart() {
    private val layer = AirportLayer()
    val model = RunawayModel(layer.planes)

    init {
        addChild2(layer)
    }
}
