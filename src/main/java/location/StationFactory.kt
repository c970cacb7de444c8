/*
 * Builds a new StationLandscape every time it is invoked.
 */
package location

import landscape2.Landscape
import app.landscape.scenery.StationLandscape

internal object StationFactory : Function0<Landscape> {
    override fun invoke(): Landscape {
        return StationLandscape()
    }
}
