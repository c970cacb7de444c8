package app.landscape.widgets

import app.ambience.FireSmokeActor
import landscape2.LandscapePart

/** Chimney smoke for a building: puts a [FireSmokeActor] on a part. */
object FireSmoke {
    /**
     * Adds smoke at depth [pseudoZ] to [part], rising from ([x], [y]) in the part's own units, and
     * returns it; it burns and drifts as [FireSmokeActor] decides.
     */
    @JvmStatic
    fun attach(part: LandscapePart, x: Float, y: Float, pseudoZ: Float): FireSmokeActor {
        val smoke = FireSmokeActor(pseudoZ)
        smoke.positionX = x
        smoke.positionY = y
        part.addChild2(smoke)
        return smoke
    }

    @JvmStatic
    fun create(part: LandscapePart, x: Float, y: Float, pseudoZ: Float): FireSmokeActor = attach(part, x, y, pseudoZ)
}
