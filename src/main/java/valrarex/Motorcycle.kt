// The first commit holds no art for the car-traffic motorcycle (vehicle.HarleyVehicle is the
// motorbike traffic's own, with riders, and is no CarActor): its symbols show only if the
// landscape's sprite sheet has them.
package valrarex

import app.street.StreetLife

/** A motorcycle in the car traffic, sized, lit and seated like the Harley. */
class Motorcycle(streetLife: StreetLife) : CarActor(streetLife, "MotorcycleSymbol") {
    init {
        setBaseScale(204f)
        // At vectorScale 0.35 the rider sits at (-19.95, -21).
        val vectorScale = landscapeVectorScale * 0.35f
        seatOffset.setPosition(-57 * vectorScale, -60 * vectorScale)
        setSize(0.06f, 0.15f)
        addHeadLight(48f, -83f)
        setHeadLightPosition(120f, 40f)
        defaultSymbolNames = arrayOf("motorcycle-01", "motorcycle-02", "motorcycle-03", "motorcycle-04")
    }
}
