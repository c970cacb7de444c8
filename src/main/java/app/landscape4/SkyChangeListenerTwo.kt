/*
 * Forwards each DeltaEvent it receives, null included, to the VillageLifePart's
 * updateStormAnimation.
 */
package app.landscape4

import rs.lib.mp.event.DeltaEvent

internal class SkyChangeListenerTwo(private val receiver: VillageLifePart) : (DeltaEvent?) -> Unit {
    fun onSkyChange3(b: DeltaEvent?) {
        receiver.updateStormAnimation(b)
    }

    override fun invoke(p1: DeltaEvent?) {
        onSkyChange3(p1)
    }
}
