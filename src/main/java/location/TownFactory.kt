/*
 * Builds a new TownScene every time it is invoked.
 */
package location

import landscape2.Landscape
import app.scene2.TownScene

internal object TownFactory : Function0<Landscape> {
    override fun invoke(): Landscape = TownScene()
}
