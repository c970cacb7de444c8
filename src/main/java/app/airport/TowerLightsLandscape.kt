/*
 * Handles a tower part of the airport scene. It shows and tints its lights_mc child only in dark
 * weather, keeps body and snow coloured for the current distance, and forwards taps on the
 * container to the airport's runway model. updateLights runs on attach and on every full or light
 * update.
 */
package app.airport

import app.ui3.TapListener
import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.pixi.PixiEvent
import scenery.airport.AirportLandscape

class TowerLightsLandscape(path: String) : LandscapePart(path) {
    private val tapHandler = TapListener()

    init {
        setScale4(1500f)
    }

    private fun updateLights() {
        val night = context2.weather.isDark
        val lightsMc = container.getChildByName("lights_mc")
        applyGround(container.getChildByNameOrNull("body_mc"), 1500f)
        val snow = container.getChildByNameOrNull("snow_mc")
        if (snow != null) {
            applyTint(snow, 1500f, "snow")
        }
        // Lights are hidden in daylight, and tinted at distance 200 only when it is dark.
        lightsMc.isVisible = night
        if (!night) {
            return
        }
        applyTint(lightsMc, 200f, "light")
    }

    private val tapAction = object : TapListener.TapHandler() {
        override fun onTap(e: PixiEvent) {
            // The cast throws if this part belongs to any landscape other than AirportLandscape;
            // the part's own name decides which runway model handler runs.
            val airport = landscape as AirportLandscape
            if (name == "tvTower_mc") {
                airport.getRunawayModel().handleTvTowerTap()
            } else {
                airport.getRunawayModel().handleTowerTap()
            }
        }
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.light) {
            updateLights()
        }
    }

    override fun onAttachSetup() {
        updateLights()
        // The container must be interactive for tapHandler to receive taps; onDetach removes the
        // handler again.
        container.isInteractive = true
        tapHandler.attach(container, tapAction)
    }

    override fun onDetach() {
        tapHandler.detach()
    }
}
