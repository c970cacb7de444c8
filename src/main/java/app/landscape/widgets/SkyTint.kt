package app.landscape.widgets

import landscape2.LandscapeView3
import rs.lib.mp.pixi.QuadShape

/**
 * A flat cover in the color of the sky near the horizon, which stands in for the land while a
 * season's sprites are still loading, so the view shows no hole meanwhile.
 */
class SkyTint(private val view: LandscapeView3) : QuadShape() {
    init {
        name = "skyTint"
        updateColor()
    }

    /** Takes the current sky color of the view's landscape. */
    fun updateColor() {
        color = view.context.weather.skyColor
    }
}
