/*
 * Turns the weather into fog: a density derived from the visibility distance, plus a fog color and
 * a sky color. Both colors are picked from gradients by sun elevation and blended toward the
 * weather's cached color by the overcast phase. Callers read exponential cover, 1 - exp(-density *
 * distance), either as a 0..1 factor or as an alpha byte on top of a color. update() refreshes
 * density and then sky color. The sky color reads fogColor and density through getFogArgb, so
 * updateFogColor and the density step must run before it. Each real change marks light and air on
 * the context's pending delta.
 */
package landscape

import color.AlphaColor
import color.ColorUtil
import gradient.SkyGradientStops
import gradient.TwilightGradient
import kotlin.math.exp

class Fog(landscapeContext: LandscapeContext) {
	private val context: LandscapeContext
	private var density: Float = 0.0f
	@JvmField
	var skyColor: Int = 0
	@JvmField
	var fogColor: Int = 0
	private val skyTint: TwilightGradient
	private val fogTint: SkyGradientStops

	init {
		this.context = landscapeContext
		skyColor = 0xffffff
		fogColor = 0xffffff
		skyTint = TwilightGradient()
		fogTint = SkyGradientStops()
	}

	private fun computeSkyColor(): Int {
		val fogColor = ColorUtil.multiplyColors(0x9daab2, context.weather.cachedColor)
		val sunPosition = context.momentModel.astro.sunMoonState.sun.elevation
		val sunColor = fogTint.valueAt(sunPosition.toFloat()) as Int
		// The sky blends over the fog color at 7000 units using the current density, so a stale
		// fogColor or density carries into the sky color.
		val skyColor = ColorUtil.blendColors(sunColor, getFogArgb(7000f))

		return ColorUtil.interpolateColor(skyColor, fogColor, context.momentModel.weather.sky.getOvercastTransitionPhase())
	}

	private fun computeFogColor(): Int {
		val fogColor = ColorUtil.multiplyColors(0x9daab2, context.weather.cachedColor)
		val sunPosition = context.momentModel.astro.sunMoonState.sun.elevation
		val sunColor = skyTint.valueAt(sunPosition.toFloat()) as Int

		return ColorUtil.interpolateColor(sunColor, fogColor, context.momentModel.weather.sky.getOvercastTransitionPhase())
	}

	private fun updateSkyColor() {
		val color = computeSkyColor()
		if (skyColor == color) return
		skyColor = color
		val delta = context.getDeltaForUpdate()
		delta.light = true
		delta.air = true
	}

	private fun updateDensity() {
		// A NaN visibility passes through Math.max, and densityFor turns it into zero density. The
		// 110 floor caps density near 3.912 / 110 ≈ 0.0356.
		val visibility = Math.max(110f, visibilityDistance)
		val density = Companion.densityFor(visibility)
		if (getDensity() == density) return
		this.density = density
		val delta = context.getDeltaForUpdate()
		delta.light = true
		delta.air = true
	}

	fun reset() {
	}

	/**
	 * Share of fog covering an object at the given distance.
	 *
	 * @param distance
	 * distance to the object
	 * @return fog amount in 0..1
	 */
	fun fadeFactor(distance: Float): Float {
		// Uses at least fogRate, so even at zero density an object 7000 units away is half
		// covered.
		return (1 - exp((-(if (density > fogRate) density else fogRate) * distance).toDouble())).toFloat()
	}

	fun getFogColorInto(distance: Float, reuse: AlphaColor?): AlphaColor {
		var reuse = reuse
		if (reuse == null) reuse = AlphaColor()
		// Reuses the given instance when there is one. The factor here is not clamped.
		val factor = (1 - Math.exp((-density * distance).toDouble())).toFloat()
		reuse.color = fogColor
		reuse.alpha = factor
		return reuse
	}

	fun getFogColorArgb(distance: Float): Int {
		val alpha = ((1 - exp((-density * distance).toDouble())) * 255).toInt()
		return (alpha shl 24) + fogColor
	}

	fun getSkyColorArgb(distance: Float): Int {
		// Same floor as fadeFactor: at zero density and distance 7000 the alpha is 0.5, which
		// gives byte 127 over skyColor.
		val alpha = 1 - Math.exp((-Math.max(fogRate, getDensity()) * distance).toDouble())
		var alphaInt = (alpha * 255).toInt()
		if (alphaInt < 0) alphaInt = 0
		if (alphaInt > 255) alphaInt = 255
		return (alphaInt shl 24) + skyColor
	}

	public fun getFogArgb(distance: Float): Int {
		val alpha = 1 - Math.exp((-density * distance).toDouble())
		var alphaInt = (alpha * 255).toInt()
		if (alphaInt < 0) alphaInt = 0
		if (alphaInt > 255) alphaInt = 255
		return (alphaInt shl 24) + fogColor
	}

	fun getDensity(): Float {
		return density
	}

	val visibilityDistance: Float
		get() {
			return context.momentModel.weather.visibility.resolveDistance()
		}

	fun update() {
		updateDensity()
		updateSkyColor()
	}

	fun onDayChanged() {
		context.getDeltaForUpdate().air = true
		// The fog color goes first because the sky color step reads it.
		updateFogColor()
		updateSkyColor()
	}

	fun updateFogColor() {
		val color = computeFogColor()
		if (fogColor == color) return
		fogColor = color
		context.getDeltaForUpdate().light = true
		context.getDeltaForUpdate().air = true
	}

	companion object {

		@JvmField
		val fogRate: Float = (-Math.log(0.5)).toFloat() / 7000

		fun densityFor(visibility: Float): Float {
			var visibility = visibility
			if (visibility.isNaN()) {
				return 0f
			}

			// Zero visibility would divide by zero; treated as 1, it yields density ≈ 3.912.
			if (visibility == 0f) {
				visibility = 1f
			}

			// At the reported visibility the fog covers 98% (contrast threshold 0.02).
			val density = (-Math.log(0.02)).toFloat() / visibility

			return density
		}
	}
}
