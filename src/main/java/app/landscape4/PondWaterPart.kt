/*
 * Sets up a pond water surface whose waves follow the weather temperature. createWaterSheet scales
 * the bounds and the wave sheet geometry by scaleFactor, and it can add a narrower moon wave
 * cloned from the main sheet. createIceSheets and positionMoonWave set density from a wave profile
 * and speed from a temperature mapping. On attach, it links a sibling named topReflection when one
 * exists.
 */
package app.landscape4

import interpolation.LinearInterpolator2
import interpolation.Point2
import math.MathUtil
import rs.lib.mp.pixi.Rectangle as ClipRect
import app.scene.WeatherStage
import sky.light.LightCurveDay
import sky.light.WaterPart
import sky.light.WaveSheet
import kotlin.math.abs

class PondWaterPart : WaterPart("pond_water/water_part", null) {
    /**
     * Keyed by absolute temperature; at 10 it gives 0.004, which computeOffset scales by 0.03 to
     * 0.00012.
     */
    private val waveProfile = LinearInterpolator2(arrayOf(
        Point2(0f, 0.002f),
        Point2(10f, 0.004f),
        Point2(15f, 0.001f)
    ))

    init {
        setColorMap(LightCurveDay.INSTANCE)
    }

    private fun computeAlpha(): Float {
        // The temperature goes through MathUtil.mapRange from 0..20 to 0.4..0.7, and the result
        // becomes the wave speed.
        var alpha = context.weatherModel.temperature.value
        alpha = MathUtil.mapRange(alpha, 0f, 20f, 0.4f, 0.7f)
        return alpha
    }

    private fun computeOffset(): Float {
        var offset = context.weatherModel.temperature.value
        offset = abs(offset)
        // abs runs before the cold check, so -10 and 10 give the same offset, while cold water
        // always yields 0.
        if (isCold) return 0f
        offset = waveProfile.valueAt(offset) as Float
        offset *= 0.03f
        return offset
    }

    override fun createWaterSheet() {
        val scale = scaleFactor
        val bounds = defaultBounds
        // At scale 2, the 330 by 40 default bounds become 660 by 80.
        water.setBounds(
            ClipRect(
                bounds.x * scale,
                bounds.y * scale,
                bounds.width * scale,
                bounds.height * scale
            )
        )
        setLevels(startLevel = 400f, endLevel = 500f)
        val waterTexture = WeatherStage.instance.sceneState.waterTexture
        val msheet = WaveSheet(waterTexture)
        water.addSheet(msheet)
        // Only amplitudeScale, amplitude, x and width scale; the period, margins, offsets and
        // shift diameter stay fixed.
        msheet.amplitudeScale = 5f * scale
        msheet.periodMs = 1800L
        msheet.waveShiftDiameter = 120f
        msheet.topMargin = 120f
        msheet.amplitude = 210f * scale
        msheet.x = 165f * scale
        msheet.width = 330f * scale
        msheet.topOffset = 300f
        msheet.bottomMargin = 920f
        if (moonWaveEnabled) {
            // The moon wave copies the main sheet, then narrows to 40 times scale with a smaller
            // shift diameter.
            val moonWave = cloneMoonWave(msheet)
            moonWave.width = 40f * scale
            moonWave.bottomMargin = 920f
            moonWave.waveShiftDiameter = 20f
            water.addMoonSheet(moonWave)
        }
    }

    override fun positionMoonWave(msheet: WaveSheet) {
        val offset = computeOffset()
        msheet.density = offset * 2.5f
        val alpha = computeAlpha()
        msheet.speed = alpha
    }

    override fun createIceSheets() {
        // Needs the main sheet set by createWaterSheet; checkNotNull throws otherwise.
        val msheet = checkNotNull(water.mainSheet)
        msheet.density = computeOffset()
        msheet.speed = computeAlpha()
    }

    override fun onAttachSetup() {
        super.onAttachSetup()
        // After super runs, dob and its parent must be non-null.
        val target = checkNotNull(dob)
        val parent = checkNotNull(target.parent)
        val reflectMs = parent.getChildByNameOrNull("topReflection")
        if (reflectMs != null) {
            water.attachReflection(reflectMs)
            fixedTemp = 500f
        }
    }

    companion object {
        private val defaultBounds = ClipRect(0f, 0f, 330f, 40f)
    }
}
