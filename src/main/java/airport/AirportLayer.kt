/*
 * Builds the airport scene from a cars layer and a plane layer, both at positionY 425, and keeps
 * the plane layer reachable through planes.
 */
package airport

import landscape2.LandscapePart

class AirportLayer : LandscapePart() {
    val planes: PlaneLayer

    init {
        val part: LandscapePart = CarsPart("cars", null).apply {
            positionY = 425f
        }
        this.addChild2(part)
        this.planes = PlaneLayer("planes", null).apply {
            positionY = 425f
        }
        this.addChild2(this.planes)
    }

    companion object {
    }
}
