/*
 * A decor sprite whose ground update tints body_mc by pseudo depth and shows light_mc, tinted,
 * only while weather lights are on; the scale argument becomes DecorSprite's second argument.
 */
package scenery.airport

import app.landscape.widgets.DecorSprite
import app.core.Log2

internal class Pole(scale: Float, path: String) : DecorSprite(path, scale) {
    override fun updateGround() {
        val light = context2.weather.isLightOn()
        val lightObject = container.getChildByNameOrNull("light_mc")
        val body = container.getChildByNameOrNull("body_mc")
        if (body == null) {
            Log2.warn("Pole body missing, path=$path")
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
}
