package app.scene.seasonal

import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObject

/**
 * A distant scene (a village on a hill) whose windows light up: the body takes the ground tint,
 * the "snow" child shows and takes the snow tint only in winter, and the "lights" child shows
 * with the light tint only while the weather says lights are on.
 */
class SeasonalLightsScene(path: String) : LandscapePart(path) {

    private fun tint(dob: DisplayObject, layer: String) {
        val ct = dob.requestColorTransform()
        context.renderLayer(ct, pseudoZ, layer)
        dob.applyColorTransform()
    }

    private fun updateLights() {
        val container = container
        val body = container.getChildByNameOrNull("body") ?: container
        tint(body, "ground")
        container.getChildByNameOrNull("snow")?.let {
            val winter = context.day.seasonId == "winter"
            it.isVisible = winter
            if (winter) tint(it, "snow")
        }
        val lights = container.getChildByNameOrNull("lights") ?: return
        val on = context.weather.isLightOn()
        lights.isVisible = on
        if (on) tint(lights, "light")
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.light || delta.day) updateLights()
    }

    override fun onAttachSetup() {
        updateLights()
    }
}
