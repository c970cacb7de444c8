/*
 * Wraps a VillageLifePart as a function that passes every DeltaEvent, null included, on to
 * onLandscapeContextChange.
 */
package app.landscape4

import rs.lib.mp.event.DeltaEvent

internal class LandscapeContextListenerTwo(private val receiver: VillageLifePart) : (DeltaEvent?) -> Unit {
    fun onLandscapeContextChange3(b: DeltaEvent?) {
        receiver.onLandscapeContextChange(b)
    }

    override fun invoke(p1: DeltaEvent?) {
        onLandscapeContextChange3(p1)
    }
}
