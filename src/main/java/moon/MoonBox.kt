/*
 * Places and tints the moon sprite in the classic sky, redrawing through render whenever a
 * relevant sky model delta or activation calls invalidate. updateMoon derives a light level from
 * the sky luminance at the sun's height. It then positions and scales the sprite from the sky
 * model and applies the moon phase and rotation. Finally it blends the body with the mist colour
 * through the stage's scratch colour transform.
 */
package moon

import app.sky.ClassicSky
import app.sky.Sky
import app.sky.SkyPart
import color.AlphaColor
import color.ColorTransform
import color.ColorUtil
import gl.particles.Vector2
import gradient.SkyDebugInfo
import kotlin.math.PI
import kotlin.math.abs
import rs.lib.mp.event.DeltaEvent

public class MoonBox(sky: Sky) : SkyPart(sky) {
    private var lightLevel = 0f
    public val moon: MoonSprite
        get() = moonView

    private val tempRange = AlphaColor()

    /**
     * Built on first access of moon; the sky must be a ClassicSky or the cast fails.
     */
    private val moonView by lazy { MoonSprite((this.sky as ClassicSky).atlas) }

    init {
        name = "moonBox"
    }

    /**
     * Returns 1 when the sky at the sun's position is dark and 0 when it is bright.
     */
    private fun computeAlpha(): Float {
        // Between the two thresholds the result is linear, e.g. luminance 0.325 gives 1 -
        // 0.275/0.55 = 0.5.
        val maxFortune = 0.6f
        val minFortune = 0.05f
        val elevation = skyModel.sunElevationRatio
        val sunY = skyModel.getSunY(elevation.toDouble())
        val color = skyModel.getAlphaColorForSun(sunY)
        val l = ColorUtil.luminance(color)
        if (l < minFortune) {
            return 1f
        }
        if (l >= maxFortune) {
            return 0f
        }
        return 1 - (l - minFortune) / (maxFortune - minFortune)
    }

    private fun updateMoon() {
        val isNight = skyModel.isOvercast.not()
        if (!isNight) {
            moon.isVisible = false
            return
        }
        lightLevel = computeAlpha()

        // Zero light level hides the moon, and the rest of the update is skipped.
        val isLit = lightLevel > 0
        moon.isVisible = isLit
        if (!isLit) return

        val point = Vector2()
        skyModel.computeSunPoint(point)
        moon.x = point.values[0]
        moon.y = point.values[1]
        // A glow size of 96 gives scale 1.5; changes under 0.005 are ignored, to avoid resetting
        // the scale every frame.
        val scale = skyModel.sunGlowSize / 64
        if (abs(moon.scaleX - scale) > 0.005) {
            moon.scaleX = scale
            moon.scaleY = scale
        }
        moon.applyColor(skyModel.getSunColor())

        moon.applyPhase(context.astro.sunMoonState.moonPhase.toFloat())
        val isSouth = checkNotNull(skyModel.momentModel.location.info).earthPosition.latitude < 0
        // Holds degrees despite its name, e.g. moonAngle 0 gives -90, which becomes -π/2 radians
        // on the next use.
        val declRad = (-context.astro.sunMoonState.moonAngle - 90).toFloat()

        // Locations with negative latitude turn the whole moon by half a turn.
        moon.rotation = if (isSouth) PI.toFloat() else 0f
        moon.setShadowRotation((declRad * PI / 180).toFloat())

        val color = skyModel.mistCover.getAlphaColor(moon.y, tempRange)
        val alpha = color.alpha
        // With no mist alpha the tint colour is 0, so only the white base and light level shape
        // the transform.
        val transformColor = if (alpha > 0f) ColorUtil.withAlpha(color.color, alpha) else 0
        val colorTransform = checkNotNull(stage).scratchVectorA
        ColorTransform.setBlend(colorTransform, 0xFFFFFF, transformColor, lightLevel)
        moon.bodyImage.setColorTransform(colorTransform)
    }

    override fun onSkyModelDelta(e: DeltaEvent) {
        // Deltas without showAll or a context change are ignored; any other delta schedules a
        // redraw.
        val delta = e.delta as SkyDebugInfo
        if (!delta.showAll && delta.contextDelta == null) {
            return
        }
        invalidate()
    }

    override fun onActiveChanged(value: Boolean) {
        // The sprite is only added on activation; deactivation does nothing here.
        if (!value) return
        addChild(moon)
        invalidate()
    }

    override fun render() {
        updateMoon()
    }

    companion object {
    }
}
