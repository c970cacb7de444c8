/*
 * Projects points like its base projection but shifts the vertical coordinate of points above a
 * roof baseline, so they follow the landscape's pan at greater depth. It relays the landscape's
 * finished signal as its own changed signal so that dependents re-project.
 */
package app.landmark

import math.MathUtil
import gl.particles.Projection2
import landscape2.LandscapeView3

class HorizonAdjustedPart(private val landscape: LandscapeView3) : Projection2() {
    private val onLandscapeChange = fun() {
        changed.dispatch(null)
    }

    init {
        landscape.finished.listen(onLandscapeChange)
    }

    override fun onUpdate() {
        landscape.finished.remove(onLandscapeChange)
    }

    override fun projectY(x: Float, y: Float): Float {
        val projected = super.projectY(x, y)
        val density = landscape.scaleFactor
        val roofBaseline = 975f * density
        val roofTop = 1095f * density
        // At or below the baseline the base projection is returned unchanged; with a scale factor
        // of 1, y = 1035 lies midway and maps to depth 247.5.
        if (y <= roofBaseline)
            return projected
        // Above the baseline, shift by the pan difference between depth 220 and a depth mapped into 220..275
        val effectiveY = MathUtil.map(y, roofBaseline, roofTop, 220f, 275f)
        val basePan = landscape.computePanOffset(220f).toArray()[1]
        val adjustedPan = landscape.computePanOffset(effectiveY).toArray()[1]
        return projected + (adjustedPan - basePan)
    }

    companion object
}
