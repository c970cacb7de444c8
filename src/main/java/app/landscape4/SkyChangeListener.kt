/*
 * Passes every DeltaEvent it is invoked with, null included, to
 * VillageLifePart.updateStormAnimation.
 */
package app.landscape4

import rs.lib.mp.event.DeltaEvent

internal class SkyChangeListener(private val receiver: VillageLifePart) : (DeltaEvent?) -> Unit {
    fun onSkyChange2(b: DeltaEvent?) {
        receiver.updateStormAnimation(b)
    }

    override fun invoke(p1: DeltaEvent?) {
        onSkyChange2(p1)
    }
}
