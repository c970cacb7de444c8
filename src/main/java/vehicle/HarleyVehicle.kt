/*
 * Configures a motorbike: base scale, size, headlight, four default symbols, and driver and
 * passenger seat offsets in symbol units times landscapeVectorScale × 0.35.
 */
package vehicle

import app.street.StreetLife
import gl.particles.Vector2

class HarleyVehicle(streetLife: StreetLife) : VehicleSymbol(streetLife, "HarleySymbol") {
    init {
        setBaseScale(204f)
        val vectorScale = landscapeVectorScale * 0.35f
        driverSitPoint = Vector2(-57 * vectorScale, -60 * vectorScale)
        passengerSitPoint = Vector2(-85 * vectorScale, -62 * vectorScale)
        setSize(0.06f, 0.15f)
        addHeadLight(48f, -83f)
        setHeadLightPosition(120f, 40f)
        defaultSymbolNames = arrayOf("harley-01", "harley-02", "harley-03", "harley-04")
    }
}
