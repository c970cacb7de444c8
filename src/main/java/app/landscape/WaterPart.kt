/*
 * Sets up the animated water for this landscape. It scales a fixed bounds rectangle by the scale
 * factor and adds one wave sheet, plus a narrower moon-wave sheet when that is enabled. It then
 * drives both sheets' density and speed from the context's wind speed. The reflection is hooked up
 * only when a sibling named reflection_mc exists.
 */
package app.landscape

import interpolation.LinearInterpolator2
import interpolation.Point2
import rs.lib.mp.pixi.Rectangle
import sky.light.WaterPart as BaseWaterPart
import sky.light.LightCurveDay
import sky.light.WaveSheet
import math.MathUtil
import app.scene.WeatherStage
import kotlin.math.abs

class WaterPart : BaseWaterPart("water_mc/waterPart_mc", null) {
	private val windCurve = LinearInterpolator2(
		arrayOf(
			Point2(0.0f, 0.002f),
			Point2(10.0f, 0.004f),
			Point2(15.0f, 0.001f)
		)
	)

	override fun createWaterSheet() {
		val f = scaleFactor
		// The bounds are stored unscaled, so with a factor of 2 the water covers x 660, width 1380
		// and height 150.
		val w = Rectangle(bounds.x * f, bounds.y * f, bounds.width * f, bounds.height * f)
		water.setBounds(w)
		setLevels(400f, 1500f)
		val waterTexture = WeatherStage.instance.sceneState.waterTexture
		val sheet = WaveSheet(waterTexture)
		water.addSheet(sheet)
		sheet.amplitudeScale = 5.0f * f
		sheet.periodMs = 1800L
		sheet.waveShiftDiameter = 120.0f
		sheet.setTopMargin(120.0f)
		sheet.setAmplitude(210.0f * f)
		sheet.setX(500.0f * f)
		sheet.setWidth(700.0f * f)
		sheet.setTopOffset(100.0f)
		sheet.setBottomMargin(420.0f)
		if (moonWaveEnabled) {
			val moonSheet = cloneMoonWave(sheet)
			moonSheet.setWidth(40.0f * f)
			moonSheet.setBottomMargin(420.0f)
			moonSheet.waveShiftDiameter = 20.0f
			water.addMoonSheet(moonSheet)
		}
	}

	override fun positionMoonWave(msheet: WaveSheet) {
		msheet.setDensity(computeWindScale() * 4.0f)
		msheet.setSpeed(computeWindAlpha())
	}

	private fun computeWindAlpha(): Float {
		val wind = context.windSpeed
		return MathUtil.map(wind, 0.0f, 20.0f, 0.4f, 0.7f)
	}

	/**
	 * Cold water gets no wind ripples. Otherwise the absolute wind speed is looked up on
	 * windCurve, so a speed of 10 maps to 0.004 and yields 0.004 × 0.15 = 0.0006. The moon sheet
	 * uses four times this value.
	 */
	private fun computeWindScale(): Float {
		val wind = context.windSpeed
		if (isCold) return 0f
		return windCurve.valueAt(abs(wind)) as Float * 0.15f
	}

	override fun createIceSheets() {
		val mainSheet = water.mainSheet ?: error("Required value was null.")
		mainSheet.setDensity(computeWindScale())
		mainSheet.setSpeed(computeWindAlpha())
	}

	override fun onAttachSetup() {
		super.onAttachSetup()
		val dob = (this.dob ?: error("Required value was null.")).requireParent().getChildByNameOrNull("reflection_mc")
		if (dob != null) {
			water.attachReflection(dob)
			setFixedTemp(400f)
		}
	}

	companion object {
		private val bounds = Rectangle(330f, 0f, 690f, 75f)
	}

	init {
		setColorMap(LightCurveDay.INSTANCE)
	}
}
