/*
 * Callable that drops the stored transform for the landscape's current orientation, then
 * invalidates and reapplies that landscape info and finally the whole info collection.
 */
package landscape2

import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

internal class ReapplyTransformTask(private val info: LandscapeInfo, private val landscape: Landscape) : () -> Unit {
    override fun invoke() {
        val opt = info.getOrientationInfo(landscape.orientation)
        opt.transform = null
        info.invalidateAll()
        info.apply()

        LandscapeInfoCollection.apply()
    }
}
