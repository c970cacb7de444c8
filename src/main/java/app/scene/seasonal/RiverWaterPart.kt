/*
 * Sets up the river's water surface from a fixed rectangle scaled by scaleFactor, with one wave
 * sheet and, when moonWaveEnabled, a narrower moon-reflection sheet derived from it. Overrides of
 * WaterPart hooks then set density and speed. positionMoonWave ties moon-wave speed to wind, and
 * createIceSheets sets the main sheet's density from isCold. createIceSheets reads
 * water.mainSheet, so it relies on a sheet having been added in createWaterSheet.
 */
package app.scene.seasonal

import interpolation.LinearInterpolator2
import interpolation.Point2
import rs.lib.mp.pixi.Rectangle
import app.scene.WeatherStage
import math.MathUtil
import sky.light.LightCurveNight
import sky.light.WaterPart
import sky.light.WaveSheet
import kotlin.math.pow

class RiverWaterPart: WaterPart("river/waterPart_mc", null) {

    private val waveSettings = LinearInterpolator2(arrayOf(Point2(0f, .002f), Point2(8f, .008f), Point2(15f, .001f)))

    init {
        colorMap = LightCurveNight.INSTANCE
    }

    override fun createWaterSheet() {
        val scale = scaleFactor
        // Scales every edge of riverBounds by the same factor. With scale 2 the rectangle becomes
        // x 0, y -4, width 1520, height 320.
        val bounds = Rectangle(riverBounds.x * scale, riverBounds.y * scale, riverBounds.width * scale, riverBounds.height * scale)
        water.setBounds(bounds)
        setLevels(1000f, 2000f)
        val texture = WeatherStage.instance.sceneState.waterTexture
        val waveSheet = WaveSheet(texture)
        water.addSheet(waveSheet)
        // Amplitude, x and width scale with scaleFactor, while the margins, offset, shift diameter
        // and period stay in fixed units.
        waveSheet.amplitudeScale = 1.5F * scale
        waveSheet.periodMs = 800L
        waveSheet.waveShiftDiameter = 120f
        waveSheet.setTopMargin(120f)
        waveSheet.setAmplitude(140f * scale)
        waveSheet.setX(230f * scale)
        waveSheet.setWidth(150f * scale)
        waveSheet.setTopOffset(100f)
        waveSheet.setBottomMargin(3f * 140f)

        if (moonWaveEnabled) {
            // Narrow copy of the main wave for the moon reflection
            val mwaveSheet = cloneMoonWave(waveSheet)
            mwaveSheet.setWidth(20f*scale)
            mwaveSheet.setBottomMargin(3f * 140f)
            mwaveSheet.waveShiftDiameter = 20f
            water.addMoonSheet(mwaveSheet)
        }
    }

    override fun positionMoonWave(msheet: WaveSheet) {
        val sw = context.windSpeed
        // Squares the wind speed and maps 0..400 (20 squared) onto a speed of 0.4..0.7. Calm air
        // gives 0.4 and a wind speed of 20 gives 0.7.
        val speed = MathUtil.mapRange(sw * sw, 0f, 20.0.pow(2).toFloat(), 0.4f, 0.7f)
        msheet.setDensity(0.003f)
        msheet.setSpeed(speed)
    }

    override fun createIceSheets() {
        // When cold the main sheet gets density 0. Otherwise it gets 0.002 + 0.0005 = 0.0025.
        val density = if(isCold) 0f else 0.002f + 0.0005f
        // checkNotNull throws IllegalStateException if no main sheet exists yet.
        val waveSheet = checkNotNull(water.mainSheet)
        waveSheet.setDensity(density)
        waveSheet.setSpeed(0.5f)


    }

    companion object {
        private val riverBounds = Rectangle(0f, -2f, 760f, 160f)
    }


}
