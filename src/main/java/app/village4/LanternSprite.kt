/*
 * Drives one lantern. It tints the lantern's body from the scene light at depth 200 and shows the
 * tinted light sprite only while the weather is dark. It refreshes on attach and on full or light
 * updates.
 */
package app.village4

import landscape.LandscapeDelta
import landscape2.LandscapePart

class LanternSprite(name: String?) : LandscapePart(name) {
    private fun updateLights() {
        val isNight = context.weather.isDark
        val ground = container.getChildByName("body_mc")
        val light = container.getChildByName("light_mc")
        applyTint(ground, 200f, "ground")
        light.isVisible = isNight
        // In daylight the light is hidden, so tinting it is skipped.
        if (!isNight) return
        applyTint(light, 200f, "light")
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.light) {
            updateLights()
        }
    }

    override fun onAttachSetup() {
        updateLights()
    }

    override fun onDetach() {

    }
}
