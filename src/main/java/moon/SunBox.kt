/*
 * Places, scales and tints the sun sprite in the classic sky, redrawing through render after
 * activation or relevant sky model deltas. updateSun sets visibility, position and scale, then
 * updateCrownScale sizes the crown from a gradient sampled at the sun's elevation. updateSunColors
 * blends the temperature colour with the mist colour at the sun's height into the stage's scratch
 * colour transform. It applies that transform to both body and crown.
 */
package moon

import app.sky.ClassicSky
import app.sky.Sky
import app.sky.SkyPart
import color.AlphaColor
import color.ColorTransform
import color.ColorUtil
import gl.particles.Vector2
import gradient.NoonGradient
import gradient.SkyDebugInfo
import gradient.SkyModel
import kotlin.math.abs
import rs.lib.mp.event.DeltaEvent

public class SunBox(sky: Sky) : SkyPart(sky) {
    public val sunSprite: SunSprite
        get() = sunView

    private val tempRange = AlphaColor()
    private val sunColorCalc = NoonGradient()

    /**
     * First access also renames this box to "SunBox" and requires the sky to be a ClassicSky.
     */
    private val sunView by lazy { name = "SunBox"; SunSprite((sky as ClassicSky).atlas) }

    private fun updateSun() {
        val isDaytime = skyModel.isNight
        sunSprite.isVisible = isDaytime
        if (!isDaytime) return

        val point = skyModel.getSunPosition(Vector2())
        sunSprite.x = point.values[0]
        sunSprite.y = point.values[1]

        // The sprite is sized relative to 66 units of sunHeightFactor, e.g. 99 gives 1.5; changes
        // under 0.01 are skipped.
        val scaleX = (skyModel.sunHeightFactor / 66)
        if (abs(sunSprite.scaleX - scaleX) > 0.01) {
            sunSprite.scaleX = scaleX
            sunSprite.scaleY = scaleX
        }
        updateCrownScale()
        updateSunColors()
    }

    private fun updateCrownScale() {
        val progress = context.momentModel.astro.sunMoonState.sun.elevation
        val crown1 = sunSprite.crown
        val cfactor = sunColorCalc.valueAt(progress.toFloat()) as Float
        // The crown scale is 1.2 times the gradient value, e.g. 0.5 gives 0.6.
        val crownScale = (0.6f * cfactor * 2).toFloat()
        crown1.scaleX = crownScale
        crown1.scaleY = crownScale
    }

    private fun updateSunColors() {
        val cblend = skyModel.temperatureColor
        val sunPos = Vector2()
        val sunPoint = skyModel.getSunPosition(sunPos)
        val mistColor = skyModel.mistCover.getAlphaColor(sunPoint.values[1], tempRange)
        val mistAlpha = mistColor.alpha
        // Zero mist alpha means no mist colour; otherwise the alpha is converted by
        // SkyModel.alphaFor before being packed with the colour.
        val mblend = if (mistAlpha == 0f) 0 else SkyModel.alphaFor(mistAlpha).let { ColorUtil.withAlpha(mistColor.color, it) }
        val colorTransform = checkNotNull(stage).scratchVectorA
        ColorTransform.setBlend(colorTransform, cblend, mblend)
        sunSprite.body.setColorTransform(colorTransform)
        sunSprite.crown.setColorTransform(colorTransform)
        // Body alpha runs from 0.1 to 0.9 with whiteAlpha, while the crown follows whiteAlpha
        // directly.
        sunSprite.body.alpha = 0.1f + 0.8f * skyModel.whiteAlpha
        sunSprite.crown.alpha = skyModel.whiteAlpha
    }

    override fun onSkyModelDelta(e: DeltaEvent) {
        val delta = e.delta as SkyDebugInfo
        // Unlike MoonBox, a size change alone also triggers a redraw.
        if (!delta.showAll && delta.contextDelta == null && !delta.size) {
            return
        }
        invalidate()
    }

    override fun onActiveChanged(value: Boolean) {
        if (!value) return
        // The parent check keeps repeated activations from adding the sprite again.
        if (sunSprite.parent == null) addChild(sunSprite)
        invalidate()
    }

    override fun render() {
        updateSun()
    }
}
