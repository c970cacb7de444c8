/*
 * Builds a new OceanLandscape every time it is invoked.
 */
package location

import landscape2.Landscape
import ocean.OceanLandscape

internal object OceanFactory : Function0<Landscape> {
    override fun invoke(): Landscape = OceanLandscape()
}
