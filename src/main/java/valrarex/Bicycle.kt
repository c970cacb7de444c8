// The first commit holds no art for the bicycle: its symbols show only if the landscape's sprite
// sheet has them.
package valrarex

import app.street.StreetLife

/** A bicycle in the car traffic, sized, lit and seated like the scooter. */
class Bicycle(streetLife: StreetLife) : CarActor(streetLife, "BicycleSymbol") {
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
        defaultSymbolNames = arrayOf("bicycle-01", "bicycle-02", "bicycle-03", "bicycle-04")
    }
}
