/*
 * Derives the visibility it exposes from one of three sources, which validate tries in order: the
 * value set by interpolate, the raw reported value, or an estimate from the linked sky's
 * precipitation, mist and clouds. Because sky is lateinit, it must be assigned before validate
 * reaches the raw or estimate branch. When no estimate is possible, the result is unlimited.
 */
package yo.lib.mp.model.weather.part

import math.MathUtils

class SmartVisibility : Visibility() {
    lateinit var sky: WeatherSky
    @JvmField
    var raw = Visibility()
    private var interpolated = Visibility()

    init {
        raw.clear()
        error = "notProvided"
        interpolated.clear()
    }

    /**
     * Returns automatically determined visibility (when raw visibility is not provided) or Float.NaN if not possible.
     *
     * @return visibility
     */
    private fun autoVisibility(): Float {
        // A sky with an error gives no estimate. Otherwise precipitation wins over mist, which
        // wins over clouds: mostlyCloudy gives 4500, overcast gives 8000 and anything else gives
        // NaN.
        if (sky.error != null) return Float.NaN
        var result = findPrecipitationVisibility()
        if (!result.isNaN()) return result
        result = findExplicitMistVisibility()
        if (!result.isNaN()) return result
        val cloudsValue = sky.clouds.value
        if ("mostlyCloudy" == cloudsValue) return 4500f
        return if ("overcast" == cloudsValue) 8000f else Float.NaN
    }

    private fun findExplicitMistVisibility(): Float {
        val mistType = sky.mist.type ?: return Float.NaN
        return if ("fog" == mistType) 500f else 2000f
    }

    private fun findPrecipitationVisibility(): Float {
        val precipitation = sky.precipitation
        var mode = precipitation.mode
        if ("no" == mode) {
            // no precipitation
            return Float.NaN
        }
        val intensity = precipitation.intensity
        // Intensity decides the result: light gives 8000, regular gives 4000 and heavy gives 1000
        // for every mode. Any other value gives NaN, so mist and then clouds are consulted next.
        when (intensity) {
            "light" -> return 8000f
            "regular" -> return 4000f
            "heavy" -> {
                if ("snow" == mode) {
                    return 1000f
                } else if ("rain" == mode) {
                    return 1000f
                } else if ("snowAndRain" == mode) {
                    return 1000f
                } else {
                    return 1000f
                }
            }
            else -> return Float.NaN
        }
    }

    override fun clear() {
        super.clear()
        raw.clear()
        interpolated.clear()
    }

    /**
     * Interpolates between this visibility and the next.
     * f is a fraction between 0 and 1.
     */
    fun interpolate(n2: SmartVisibility, f: Float) {
        var d: Float = distance
        var v: Float = n2.distance
        if (isUnlimited && n2.isUnlimited) {
            interpolated.isUnlimited = true
            return
        } else if (isUnlimited) d = 50000f else if (n2.isUnlimited) v = 50000f
        interpolated.distance = d + f * (v - d)
        validate()
    }

    fun set(visibility: SmartVisibility) {
        super.set(visibility)
        interpolated.set(visibility.interpolated)
        raw.set(visibility.raw)
    }

    fun validate() {
        if (interpolated.isProvided()) {
            set(interpolated)
        } else if (raw.isProvided()) {
            if ("mostlyCloudy" == sky.clouds.value) {
                // Mostly cloudy skies cap the raw distance at 4500: raw 8000 becomes 4500, raw
                // 3000 stays, and a raw value with no distance, such as unlimited, becomes 4500.
                if (!raw.distance.isNaN()) distance = MathUtils.min(raw.distance, 4500f) else distance = 4500f
                return
            }
            set(raw)
        } else {
            val d: Float = autoVisibility()
            if (d.isNaN()) {
                isUnlimited = true
            } else distance = d
        }
    }
}
