/*
 * Draws a glow sprite centred on the sun position reported by the sky mask, recomputing its
 * visibility, size, position and tint on every sky mask change event while the view is on a stage.
 * updateGlow converts the sun position to global coordinates to ask the landscape how much of the
 * disc is uncovered, then converts it back to local coordinates to place the sprite. The uncovered
 * fraction, two elevation-driven gradients, fog density and the overcast phase are multiplied into
 * one alpha. That alpha goes, with the tint, into the stage's scratch colour transform. The
 * listener is added on stage add and removed on stage removal, so updates only run while a stage
 * exists.
 */
package moon

import math.MathUtil
import color.ColorTransform
import color.HslColor
import color.HslConverter
import gl.particles.Vector2
import gradient.DuskGradient
import gradient.NightGradient
import landscape2.LandscapeView3
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureBitmap

class GlowView(private val view: LandscapeView3) : DisplayObjectContainer() {

    /**
     * The only child; it stays hidden until updateGlow finds a visible night sky.
     */
    private var glowImage: TextureBitmap

    init {
        val image = TextureBitmap(view.getGeo().sceneState.skyAtlasTask.requireAtlas().getRegion("glow"))
        // Pivot at the centre, so the x/y set in updateGlow put the glow's centre on the sun and
        // scaling grows it around that point.
        image.pivotX = image.width / 2
        image.pivotY = image.height / 2
        image.isVisible = false
        addChild(image)
        glowImage = image
    }

    private val tempRange = HslColor()
    private val alphaCurve = NightGradient()
    private val scaleCurve = DuskGradient()

    /**
     * Normalises fortune against 0.7 and raises any nonzero result to at least 0.4: 0.35 gives
     * 0.5, 0.1 gives 0.4, 0 stays 0, and anything above 0.7 gives 1.
     */
    private fun computeFade(fortune: Float): Float {
        val maxFortune = 0.7f
        var f = if (fortune > maxFortune) 1f else fortune / maxFortune
        if (f == 0f || f >= 0.4) return f
        return 0.4f
    }

    private fun updateGlow() {
        // Throws if called off stage; doStageAdded only calls this after attachment, and the
        // listener is removed on stage removal.
        val stage = checkNotNull(stage)
        val context = view.context
        val skyModel = view.getSkyMask()
        val isNight = skyModel.isNight && view.isAutoSkyMask()
        if (!isNight) {
            glowImage.isVisible = false
            return
        }

        val sunPosition = Vector2()
        skyModel.getSunPositionScaled(sunPosition)
        // The position is converted in place, because the occlusion query takes global
        // coordinates; the radius is converted to global units for the same reason.
        view.getContainer().localToGlobal(sunPosition, sunPosition)
        val sunRadius = (skyModel.sunHeightFactor * skyModel.scale) / 2
        val d = distanceLocalToGlobal(sunRadius)
        // Fortune is the uncovered share scaled by the mask's alphaLevel; zero hides the glow.
        val fortune = view.computeOcclusionAt(sunPosition.values[0], sunPosition.values[1], d) * skyModel.alphaLevel
        var isVisible = fortune > 0f
        // Back to local coordinates, because the sprite is positioned inside this container.
        view.getContainer().globalToLocal(sunPosition, sunPosition)
        val sunX = sunPosition.values[0]
        val sunY = sunPosition.values[1]
        val overcastPhase = context.weatherModel.sky.getOvercastTransitionPhase()
        // A fully overcast sky (phase exactly 1) hides the glow even when the sun is uncovered.
        isVisible = isVisible && overcastPhase != 1f
        glowImage.isVisible = isVisible
        if (!isVisible) return

        val elevation = skyModel.sunElevation
        val fade = computeFade(fortune)
        val fog = context.fog.getFogColorArgb(4500f)
        // the top byte of the fog colour is its alpha
        val fogAlpha = fog.ushr(24).toFloat()
        // With no fog alpha the fade stays 1; otherwise fog alpha in the 180..255 band maps onto
        // 1..0, so denser fog dims the glow.
        val fogFade = if (fogAlpha > 0) MathUtil.mapRange(fogAlpha, 180f, 255f, 1f, 0f) else 1f
        val alpha = (alphaCurve.valueAt(elevation) as Float) * 0.8f * fade * fogFade
        // The overcast factor is 1 - min(1, 2·phase): phase 0.25 halves the alpha and 0.5 or more
        // zeroes it. whiteAlpha scales the result between 0.1 and 1.
        val glowAlpha = alpha * (1 - 1f.coerceAtMost(overcastPhase * 2)) * (0.1f + 0.9f * skyModel.whiteAlpha)
        val scale = (scaleCurve.valueAt(elevation) as Float) * skyModel.scale

        // The glow texture is drawn 15 times the gradient scale, e.g. gradient 0.2 with sky scale
        // 1 gives 3.
        val glowScale = 15f
        glowImage.scaleX = scale * glowScale
        glowImage.scaleY = scale * glowScale
        glowImage.x = sunX
        glowImage.y = sunY
        HslConverter.toHsl(skyModel.temperatureColor, tempRange)
        // Overcast drains the colour, e.g. phase 0.25 halves the saturation of the temperature
        // colour.
        tempRange.saturation = tempRange.saturation * (1 - overcastPhase * 2)
        val glowColor = HslConverter.toRgb(tempRange)

        // A shared per-stage scratch object, filled and handed to the sprite in the same call.
        val colorTransform = stage.scratchVectorA
        ColorTransform.setBlend(colorTransform, glowColor, fog, glowAlpha)
        glowImage.setColorTransform(colorTransform)
    }

    /**
     * onEvent casts every payload to DeltaEvent and redraws; the delta contents are not read.
     */
    private val updateListener = object : ObjectEventListener<Any> {
        fun onDelta(value: DeltaEvent) {
            updateGlow()
        }

        override fun onEvent(e: Any) {
            this.onDelta(e as DeltaEvent)
        }
    }

    override fun doStageAdded() {
        // Registered only while on stage, then an immediate update so the glow is correct before
        // the first change event.
        view.getSkyMask().changeEvent.add(updateListener)
        updateGlow()
    }

    override fun doStageRemoved() {
        view.getSkyMask().changeEvent.remove(updateListener)
    }

    /**
     * Tracks the last assigned value so repeated assignments of the same visibility skip the
     * superclass setter.
     */
    private var visibleFlag = true
    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            if (visibleFlag == value) return
            visibleFlag = value
            super.isVisible = value
        }
}
