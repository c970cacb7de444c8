/*
 * A scene part at a fixed pseudo depth that tints body_mc as ground and shows and tints light_mc
 * only while weather lights are on. It refreshes on attach and on full or light changes.
 */
package scenery.airport

import landscape.LandscapeDelta
import landscape2.LandscapePart
import app.core.Log2

internal class Lantern(pseudoZ: Float, path: String) : LandscapePart(path) {
    init {
        this.pseudoZ = pseudoZ
    }

    private fun updateLantern() {
        val light = context2.weather.isLightOn()
        val lightObject = container.getChildByNameOrNull("light_mc")
        val body = container.getChildByNameOrNull("body_mc")
        // Without a body, the light child is left as it was rather than hidden.
        if (body == null) {
            Log2.warn("Lantern body missing, path=$path")
            return
        }

        applyGround(body, pseudoZ)
        if (lightObject != null) {
            lightObject.isVisible = light
            if (light) {
                applyTint(lightObject, pseudoZ, "light")
            }
        }
    }

    override fun onAttachSetup() {
        updateLantern()
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.light) {
            updateLantern()
        }
    }

    override fun onDetach() {
    }
}
