/*
 * A decor sprite whose ground update tints a required body child, an optional snow child and,
 * while weather lights are on, a light child, all by its pseudo depth.
 */
package scenery.airport

import app.landscape.widgets.DecorSprite
import rs.lib.mp.pixi.TextureBitmap

internal class GroundBodyDecor(path: String, scale: Float) : DecorSprite(path, scale) {
    override fun updateGround() {
        val light = context2.weather.isLightOn()
        val mc = container
        // A missing body child throws IllegalStateException.
        val body = mc.getChildByNameOrNull("body") ?: error("body is null")

        applyTint(body, pseudoZ, "ground")
        val snow = mc.getChildByNameOrNull("snow")
        if (snow != null) {
            applyTint(snow, pseudoZ, "snow")
        }
        val lightObject = mc.getChildByNameOrNull("light") as TextureBitmap?
        if (lightObject != null) {
            lightObject.isVisible = light
        }
        // While lights are on, the light child must exist or checkNotNull throws.
        if (light) {
            applyTint(checkNotNull(lightObject), pseudoZ, "light")
        }
    }
}
