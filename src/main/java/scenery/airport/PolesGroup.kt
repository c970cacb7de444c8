/*
 * Builds the poles_mc part with four poles, each given 400 as DecorSprite's second argument; no
 * pole1_mc is created.
 */
package scenery.airport

import landscape2.LandscapePart

class PolesGroup : LandscapePart("poles_mc") {
    companion object {
    }

    init {
        var n = 1

        // Poles are numbered from 2 to 5
        while (n < 5) {
            val path = "pole" + (n + 1) + "_mc";
            addChild2(Pole(400F, path))
            n++;
        }

    }
}
