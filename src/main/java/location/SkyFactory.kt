/*
 * Builds a new SkyLandscape every time it is invoked.
 */
package location

import landscape2.Landscape
import landscape.sky.SkyLandscape

internal object SkyFactory : Function0<Landscape> {
    override fun invoke(): Landscape {
        return SkyLandscape()
    }
}
