/*
 * Builds a new LandscapeController every time it is invoked.
 */
package location

import landscape2.Landscape
import app.landscape2.LandscapeController

internal object SeasideFactory : Function0<Landscape> {
    override fun invoke(): Landscape = LandscapeController()
}
