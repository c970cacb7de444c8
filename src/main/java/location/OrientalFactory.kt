/*
 * Builds a new BridgeLandscape every time it is invoked.
 */
package location

import app.pelvalix.BridgeLandscape
import landscape2.Landscape

internal object OrientalFactory : Function0<Landscape> {
    override fun invoke(): Landscape {
        return BridgeLandscape()
    }
}
