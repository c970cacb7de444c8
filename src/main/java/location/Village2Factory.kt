/*
 * Builds a new WinterLandscape every time it is invoked.
 */
package location

import landscape2.Landscape
import app.landscape4.WinterLandscape

internal object Village2Factory : Function0<Landscape> {
    override fun invoke(): Landscape {
        return WinterLandscape()
    }
}
