/*
 * Configures a scooter: base scale, size, headlight and four default symbols. Seat offsets are
 * scaled by the street's sceneScale × 0.35, and acceleration by sceneScale × 0.0001, so a
 * sceneScale of 2 gives 0.0002.
 */
package vehicle

import app.street.StreetLife
import gl.particles.Vector2

class VespaVehicle(streetLife: StreetLife) : VehicleSymbol(streetLife, "VespaSymbol") {
    companion object {}

    init {
        val scale = streetLife.sceneScale
        val vexScale = 0.35f * scale
        setBaseScale(160f)
        setSize(0.06f, 0.15f)
        addHeadLight(42f, -91f)
        setHeadLightPosition(140f, 50f)
        driverSitPoint = Vector2(-30 * vexScale, -72 * vexScale)
        passengerSitPoint = Vector2(-60 * vexScale, -72 * vexScale)
        accelerationFactor = scale * 0.0001f
        defaultSymbolNames = arrayOf("vespa-01", "vespa-02", "vespa-03", "vespa-04")
    }
}
