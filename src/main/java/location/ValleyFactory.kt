/*
 * Builds a new ValleyLandscape every time it is invoked.
 */
package location

import landscape2.Landscape
import app.scene.seasonal.ValleyLandscape

internal object ValleyFactory : kotlin.Function0<Landscape> {
    override fun invoke(): Landscape {
        return ValleyLandscape()
    }
}
