/*
 * Draws the overcast sky as a cloud sheet child plus a fog-colored rectangle under the layer's
 * bottom edge. Sky model deltas and activation call updateOvercast, which reads the overcast
 * transition phase, shows the sheet only when that phase is nonzero, and invalidates. render
 * places the rectangle, sizes the sheet, sets its scroll from wind speed, sets its colors from the
 * sky and overlay colors scaled by the phase, and updates its cover gradient stops when fog
 * changes.
 */
package app.sky.clouds

import app.factory.SmokeFactory
import app.sky.Sky
import app.sky.SkyPart
import app.telemetry.CrashReporting
import color.ColorUtil
import color.HslColor
import color.HslConverter
import app.gradient.GradientControlPoint
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import gradient.SkyDebugInfo
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.QuadShape
import rs.lib.mp.pixi.Texture

/**
 * Sky layer drawing the overcast cloud sheet.
 *
 * @param sky the sky part that owns this layer and provides rendering context.
 * @param overcastTexture texture used for the overcast smoke cloud sprite.
 */
class OvercastLayer(sky: Sky, overcastTexture: Texture) : SkyPart(sky) {

    private var lastBrightness = 0f
    private var lastColor = 0
    private var skyTopColor = 0
    private var skyBottomColor = 0
    /**
     * Transition phase from the weather model; 0 disables the sheet, and render clamps it to 0..1.
     */
    private var overcastPhase = 1f
    private val overcastSprite: AbstractCloudSheet = SmokeFactory.createSmoke(overcastTexture)
    private val overcastRect = QuadShape()
    private val tmpColorRange = HslColor()

    init {
        // The colors are still 0 here; render replaces them with real sky colors.
        overcastSprite.fadeOutDefault(skyTopColor)
        overcastSprite.fadeInDefault(skyBottomColor)
        overcastSprite.applyCoverGradient(overcastSprite.createCoverGradient())
        // Starts hidden and paused; updateOvercast and onPlayChanged switch it on.
        overcastSprite.isVisible = false
        overcastSprite.isPlay = false
        addChild(overcastSprite)
    }


    private fun setCloudScale(
        scaleX: Float,
        scaleY: Float,
    ) {
        // Values pass to animate as speed and angle, e.g. a wind of 2 gives scaleX 2 and scaleY 1,
        // so layer 0 gets 3 and 1.5.
        val x = 1.5f * scaleX
        val y = 1.5f * scaleY
        overcastSprite.animate(layers = 0, speed = x, angle = y)
        val x2: Float
        val y2: Float
        // Layer 1 runs against layer 0; with the example above, mostlyCloudy gives -9 and -5.25
        // and other states give -18 and -3.
        if (context.momentModel.weather.sky.clouds.value == "mostlyCloudy") {
            x2 = 3f * x
            y2 = 3.5f * y
        } else {
            x2 = 6f * x
            y2 = 2f * y
        }
        overcastSprite.animate(layers = 1, speed = -x2, angle = -y2)
    }

    private fun updateOvercast() {
        overcastPhase = context.momentModel.weather.sky.getOvercastTransitionPhase()
        // A nonzero phase enables the sheet, but it shows only while this layer is visible too.
        val enabled = overcastPhase != 0f
        val visible = this.isVisible && enabled
        overcastSprite.isVisible = visible
        if (enabled) {
            invalidate()
        } else {
            // With the sheet off, the rectangle goes through the same call render uses for the
            // hidden case.
            DisplayUtil.nest(this, overcastRect, false)
        }
    }

    override fun onSkyModelDelta(e: DeltaEvent) {
        if (!this.isActive()) return
        val skyDelta = e.delta as SkyDebugInfo
        val delta = skyDelta.contextDelta
        // Skipped entirely while inactive; otherwise any all, weather or light change
        // re-evaluates.
        if (skyDelta.showAll || delta != null && (delta.all || delta.weather || delta.light)) {
            updateOvercast()
        }
    }

    override fun onPlayChanged(play: Boolean) {
        overcastSprite.isPlay = play
    }

    override fun onActiveChanged(active: Boolean) {
        if (!active) return
        updateOvercast()
    }

    override fun render() {
        // A NaN brightness hides the rectangle even when the sheet is visible.
        val thinLayerVisible = overcastSprite.isVisible && !skyModel.brightness.isNaN()

        DisplayUtil.nest(this, overcastRect, thinLayerVisible)
        if (thinLayerVisible) {
            // The gap between brightness and height, scaled and truncated, sets the rectangle
            // height.
            val extraHeight = ((skyModel.brightness - skyModel.height) * skyModel.scale).toInt().toFloat()
            // A negative gap is reported and the rectangle keeps its previous geometry.
            if (extraHeight < 0f) {
                CrashReporting.report(IllegalStateException("extraHeight < 0"))
            } else {
                overcastRect.color = context.fog.fogColor
                overcastRect.x = 0f
                // The rectangle starts at the layer's bottom edge and extends below it.
                overcastRect.y = kotlin.math.floor(getHeight())
                overcastRect.setWidth(getWidth())
                overcastRect.setHeight(extraHeight)
            }
        }

        if (!overcastSprite.isVisible) return
        // From here on, skyModel means the sky's model, shadowing the property used above.
        val skyModel = sky.skyModel
        skyTopColor = skyModel.dayColor
        skyBottomColor = skyModel.nightColor
        // The extra unit before truncation rounds up, e.g. a width of 719.5 gives 720.
        val width = (this.getWidth() + 1f).toInt()
        val height = (this.getHeight() + 1f).toInt()
        overcastSprite.resize(width, height)
        var scaleX = context.windSpeed
        // A missing wind speed means no drift.
        if (scaleX.isNaN()) scaleX = 0f
        val scaleY = scaleX * 0.5f
        setCloudScale(scaleX, scaleY)
        var baseColor = context.weather.overlayColor
        // The upper lightness bound runs from 0.8 to 1 as whiteAlpha goes from 0 to 1.
        val finalAlpha: Float = skyModel.whiteAlpha * 0.2f + 0.8f
        val minLitY: Float = skyModel.horizonOffset
        // Lightness is clamped to [horizonOffset, finalAlpha], with the upper bound winning when
        // they cross, e.g. lightness 0.1 with offset 0.3 becomes 0.3.
        if (minLitY != 0f || finalAlpha != 1f) {
            HslConverter.toHsl(baseColor, tmpColorRange)
            if (tmpColorRange.lightness < minLitY) {
                tmpColorRange.lightness = minLitY
            }
            if (tmpColorRange.lightness > finalAlpha) {
                tmpColorRange.lightness = finalAlpha
            }
            baseColor = HslConverter.toRgb(tmpColorRange)
        }
        val topColor = ColorUtil.multiplyColors(skyTopColor, baseColor)
        val bottomColor = ColorUtil.multiplyColors(skyBottomColor, baseColor)
        // Phase is clamped to 0..1, so the top color reaches 0.9 alpha and the bottom color 1.
        val phase = min(1f, max(0f, overcastPhase))
        overcastSprite.fadeOut(topColor, 0.9f * phase)
        overcastSprite.fadeIn(bottomColor, 1f * phase)
        val colorStops: MutableList<GradientControlPoint> = overcastSprite.getCoverGradientList()
        val colorCode = context.fog.fogColor
        val brightness = context.fog.fadeFactor(500f)
        // Gradient stops change only when fog brightness moves by more than 0.01 or the fog color
        // changes.
        if (abs(lastBrightness - brightness) > 0.01f || lastColor != colorCode) {
            lastBrightness = brightness
            lastColor = colorCode
            val color1 = colorStops[0] as GradientControlPoint
            color1.color = colorCode
            // Stop 0 fades in the fog color from ratio 204 at the fog brightness to full alpha at
            // 255; the list must hold at least two stops.
            color1.ratio = 204f
            color1.alpha = brightness
            val color2 = colorStops[1] as GradientControlPoint
            color2.color = colorCode
            color2.ratio = 255f
            color2.alpha = 1f
            overcastSprite.stopValidation()
        }
    }
}
