/*
 * Adds one decor sprite for each non-zero entry of DISTANCES, named by its position, with that
 * entry as its DecorSprite scale.
 */
package scenery.airport

import app.landscape.widgets.DecorSprite
import landscape2.LandscapePart

class SignsGroup : LandscapePart() {
    companion object {
        private val DISTANCES = floatArrayOf(0.0F, 20.0F, 0.0F, 100.0F, 100.0F, 100.0F, 100.0F, 100.0F)
    }

    init {
        var index = 0
        while (index < DISTANCES.size) {
            val scale = DISTANCES[index]
            // Entries with zero distance are skipped
            if (scale != 0f) {
                // Of the eight entries, sign1_mc and sign3_mc are skipped; sign2_mc gets 20 and
                // sign4_mc to sign8_mc get 100.
                val path = "sign" + (index + 1) + "_mc"
                addChild2(DecorSprite(path, scale))
            }
            index ++
        }
    }
}
