/*
 * Builds a new TownScene every time it is invoked.
 */
package location

import app.landmark.TownScene
import landscape2.Landscape

internal object AmericanaFactory : kotlin.Function0<Landscape> {
    override fun invoke(): Landscape {
        return TownScene()
    }
}
