/*
 * A LandscapePanel reporting the fixed name "WallpaperLandscapePanel". It is force-hidden whenever
 * debug mode is off.
 */
package app.tablet

import app.core.DebugFlags
import app.landscape.ui2.LandscapePanel
import landscape2.LandscapeView2

class WallpaperLandscapePanel(landscapeNest: LandscapeView2) : LandscapePanel(landscapeNest) {
    private val panelName = "WallpaperLandscapePanel"

    init {
        // In debug mode, forceHidden is left as the base class set it.
        if(!DebugFlags.debugMode) {
            this.forceHidden = true
        }
    }

    override fun getPanelName(): String {
        return panelName
    }

    companion object {
    }
}
