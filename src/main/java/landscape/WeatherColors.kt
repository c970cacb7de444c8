/*
 * Derives the landscape's weather lighting colors from sun and moon elevation and the sky state.
 * update() recomputes overlayColor, which findColorTransform multiplies into layers, and marks
 * light when it changes. cachedColor is white scaled by sun brightness, computed lazily and kept
 * until clearCache or invalidate. skyColor is computed on every read. isDark, isDay and isLightOn
 * all follow overlayColor's luminance against 0.5.
 */
package landscape

import color.ColorUtil
import color.HslColor
import color.HslConverter
import lighting.CloudEvaluator
import lighting.FogEvaluator
import lighting.PrecipitationEvaluator
import lighting.SunColorEvaluator
import yo.lib.mp.model.weather.MomentWeather

class WeatherColors(landscapeContext: LandscapeContext) {
	/**
	 * False after clearCache; the next read of cachedColor recomputes the color and sets this
	 * again.
	 */
	private var colorsCached = false
	/**
	 * Sun color set in update()
	 */
	private var sunColor = 0xffffff
	/**
	 * Cloud color  set in update()
	 */
	private var cloudColor = 0xffffff
	private val landscape: LandscapeContext
	private val weather: MomentWeather
	private var cachedFogColor: Int = 0
	private val tint = HslColor()
	/**
	 * Overlay color.
	 * Set in update().
	 */
	var overlayColor = 0xffffff
		private set
	private val sunColorEvaluator = SunColorEvaluator()
	val cloudEvaluator = CloudEvaluator()
	private val fogEvaluator = FogEvaluator()
	private val precipitationEvaluator = PrecipitationEvaluator()

	init {
		this.landscape = landscapeContext
		this.weather = landscapeContext.momentModel.weather
		this.cachedFogColor = 0xffffff

	}

	fun reset() {
	}

	/**
	 * Only changes values in 0.8..1 while there is precipitation: snow or hail keeps them as they
	 * are, and other kinds flatten them to 0.8. Rain at 0.9 gives 0.1 × 0 / 0.2 + 0.8 = 0.8, while
	 * snow at 0.9 stays 0.9.
	 */
	private fun scalePrecipitation(value: Float): Float {
		val precipitation = weather.sky.precipitation
		if (!precipitation.have()) return value
		val mode = precipitation.mode
		val specialValue = if (mode != "snow" && mode != "hail") 0.8f else 1f

		if (value < 0.8f) return value
		if (value > 1f) return value

		return (value - 0.8f) * (specialValue - 0.8f) / (1f - 0.8f) + 0.8f
	}

	private fun thunderstormColor(): Int {
		// Reads the sunColor field, so updateColors sets that field before calling this.
		val cloudsBrightness = ColorUtil.luminance(sunColor)
		return ColorUtil.scaleColor(if (landscape.weatherModel.sky.thunderstorm.have()) 0x888888 else 0xe8e8ff, scalePrecipitation(cloudsBrightness))
	}

	private fun updateColors() {
		val astroView = landscape.astro.sunMoonState

		val sunPosition = astroView.sun.elevation
		sunColor = cloudEvaluator.valueAt(sunPosition.toFloat()) as Int
		HslConverter.toHsl(sunColor, tint)

		// Holds the moon's elevation, which also picks cloudColor. When it is above zero under
		// clear or fair clouds, the brighter of the sun and moon colors is used.
		val darknessFactor = astroView.moon.elevation
		cloudColor = fogEvaluator.valueAt(darknessFactor.toFloat()) as Int

		var overcastColor = sunColor
		val clouds = weather.sky.clouds.value
		if (darknessFactor > 0.0 && (clouds == "clear" || clouds == "fair")) {
			// use the moon color when it is brighter than the sun color
			val sunBrightness = ColorUtil.luminance(sunColor)
			val cloudColorBrightness = ColorUtil.luminance(cloudColor)
			if (cloudColorBrightness > sunBrightness) {
				overcastColor = cloudColor
			}
		}

		val transition = weather.sky.getOvercastTransitionPhase()
		// Any nonzero overcast phase moves the color toward the thunderstorm grey.
		if (transition != 0f) {
			val scaledColor = thunderstormColor()
			overcastColor = ColorUtil.interpolateColor(overcastColor, scaledColor, transition)
		}

		// An unchanged color returns without touching the pending delta.
		if (overlayColor == overcastColor) {
			return
		}
		overlayColor = overcastColor
		landscape.getDeltaForUpdate().light = true
	}

	val brightness: Float
		get() = ColorUtil.luminance(overlayColor)

	val skyColor: Int
		get() {
			val skyColor = landscape.weatherModel.sky.thunderstorm.have()
			val skyMultiplierColor = if (skyColor) 0xa3b9cc else 0xbcd5eb
			val waterColor = ColorUtil.multiplyColors(skyMultiplierColor, cachedColor)
			val sunPosition = landscape.astro.sunMoonState.sun.elevation
			val sunColor = precipitationEvaluator.valueAt(sunPosition.toFloat()) as Int

			return ColorUtil.interpolateColor(sunColor, waterColor, weather.sky.getOvercastTransitionPhase())
		}

	val cachedColor: Int
		get() {
			if (colorsCached) return cachedFogColor

			colorsCached = true
			val sunMoon = landscape.astro.sunMoonState
			val darkness = sunMoon.sun.elevation
			// Unlike updateColors, this reads sun brightness through sunColorEvaluator as a Float.
			var sunColorBrightness = sunColorEvaluator.valueAt(darkness.toFloat()) as Float
			sunColorBrightness = scalePrecipitation(sunColorBrightness)

			val wetColor: Int
			if (landscape.weatherModel.sky.thunderstorm.have()) {
				// In a thunderstorm, brightness is capped at 0.6 once the sun's elevation exceeds
				// 3. So 0.9 becomes 0.6 at elevation 10 but stays 0.9 at elevation 2.
				var whiteColor = ColorUtil.scaleColor(0xffffff, if (darkness > 3.0) Math.min(0.6f, sunColorBrightness) else sunColorBrightness)

				if (landscape.effects.isActive()) {
					// A flash lifts the cover toward white: flash alpha 0.3 gives 0.8, and 0.5 or
					// more gives 1.
					val groundBrightness = Math.min(1f, landscape.effects.getFlashAlpha() + 0.5f)
					whiteColor = ColorUtil.applyAlphaCover(whiteColor, groundBrightness, 0xffffff)
				}
				wetColor = whiteColor
			} else {
				wetColor = ColorUtil.scaleColor(0xffffff, sunColorBrightness)
			}
			cachedFogColor = wetColor

			return cachedFogColor
		}

	fun clearCache() {
		colorsCached = false
	}

	val isDark: Boolean
		get() {
			val threshold = 0.5
			val brightness = ColorUtil.luminance(overlayColor)
			return brightness < threshold
		}

	val isDay: Boolean
		get() = !isDark

	fun update() {
		updateColors()
	}

	/** Street and window lights burn while the landscape is dark. */
	fun isLightOn(): Boolean = isDark

	fun invalidate() {
		// Clears the cache so the next read recomputes it, and marks light so the next validation
		// reports the change.
		clearCache()
		landscape.getDeltaForUpdate().light = true
	}

}
