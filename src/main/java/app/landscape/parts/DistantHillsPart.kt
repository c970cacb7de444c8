/*
 * Builds four mirrored hill sprites, hill1_mc to hill4_mc, under the distantHills_mc clip, giving
 * each its distance from the distances table and scaling it by that distance.
 */
package app.landscape.parts

import app.landscape.widgets.DecorSprite
import landscape2.LandscapePart

class DistantHillsPart : LandscapePart("distantHills_mc") {
    companion object {
        private val distances = floatArrayOf(3000f, 9000f, 15000f, 20000f)
    }

    init {
        var index = 0
        val length = distances.size
        while (index < length) {
            val distance = distances[index]
            // Sprite names count from 1, so index 0 gives hill1_mc at distance 3000 and index 3
            // gives hill4_mc at 20000.
            val hill = DecorSprite("hill${index + 1}_mc", distance)
            hill.setScale4(distance)
            hill.flipped = true
            addChild2(hill)
            index++
        }
    }
}
