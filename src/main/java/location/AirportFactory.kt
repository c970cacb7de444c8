/*
 * Builds a new AirportLandscape every time it is invoked.
 */
package location

import scenery.airport.AirportLandscape
import landscape2.Landscape

internal object AirportFactory : Function0<Landscape> {
    override fun invoke(): Landscape {
        return AirportLandscape()
    }
}
