/*
 * Builds a new HorseLandscapePart every time it is invoked.
 */
package location

import landscape2.Landscape
import app.landscape.parts.HorseLandscapePart

internal object VillageFactory : Function0<Landscape> {
    override fun invoke(): Landscape = HorseLandscapePart()
}
