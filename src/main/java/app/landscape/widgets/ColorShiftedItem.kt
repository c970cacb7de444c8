/*
 * Renders a non-interactive landscape part whose render layer comes from its pseudo-depth scale,
 * and fades it as the weather overlay color gets lighter; the shift runs on attach and again on
 * every full or light update.
 */
package app.landscape.widgets

import math.MathUtil
import color.HslColor
import color.HslConverter
import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer

class ColorShiftedItem(name: String, scale: Float) : LandscapePart(name) {
    private val colorTransform = HslColor()

    init {
        setPseudoZ(scale)
    }

    override fun onAttachSetup() {
        applyColorShift()
        (dob as DisplayObjectContainer).isInteractive = false
    }

    override fun onDetach() {
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.light) {
            applyColorShift()
        }
    }

    private fun applyColorShift() {
        val context = this.context2
        val displayObject = requireDob()
        displayObject.apply {
            context.renderLayer(requestColorTransform(), pseudoZ)
            applyColorTransform()
        }

        HslConverter.toHsl(context.weather.overlayColor, colorTransform)
        val alpha = MathUtil.linearMap(colorTransform.lightness, 0.7f, 0.4f, 1f, 0f)
        // At a mapped alpha of 1 the part is only 72% opaque.
        displayObject.alpha = alpha * 0.72f
    }
}
