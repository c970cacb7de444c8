/*
 * Wraps a VillageLifePart as a function that hands each DeltaEvent, null included, to its
 * onLandscapeContextChange.
 */
package app.landscape4

import rs.lib.mp.event.DeltaEvent

internal class LandscapeContextListener(private val receiver: VillageLifePart) : (DeltaEvent?) -> Unit {
    fun onLandscapeContextChange2(b: DeltaEvent?) {
        receiver.onLandscapeContextChange(b)
    }

    override fun invoke(p1: DeltaEvent?) {
        onLandscapeContextChange2(p1)
    }
}
