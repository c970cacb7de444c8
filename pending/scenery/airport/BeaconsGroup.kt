package scenery.airport

import landscape2.LandscapePart

internal class BeaconsGroup : LandscapePart() {
    init {
        var i = 0
        while (i < DISTANCES.size) {
            val pseudoZ = DISTANCES[i]
            // Children are named beacon1, beacon2 and so on, each with its own pseudoZ.
            val beacon = GroundBodyDecor("beacon${i + 1}", pseudoZ)
            if (i == 0) {
                // Only beacon1 is wrapped in a container; EggHuntBeacon looks up "beacon1" as a
                // container.
                beacon.wrapInContainer = true
            }
            beacon.interactive = false

            addChild2(beacon)
            i++
        }
    }

    companion object {
        /**
         * Eleven entries, one for each beacon; the list length sets the beacon count.
         */
        private val DISTANCES = floatArrayOf(20.0F, 50.0F, 100.0F, 150.0F, 150.0F, 50.0F, 100.0F, 200.0F, 200.0F, 200.0F, 200.0F)
    }
}
