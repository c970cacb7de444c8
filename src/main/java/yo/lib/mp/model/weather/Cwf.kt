/*
 * Collects the string vocabulary for weather conditions, precipitation, intensity and alerts,
 * together with helpers that rank these values. The ordered arrays INTENSITY_SET and
 * ALERT_SEVERITY_SET define rank by array index, and compareIntensity and compareSeverity rely on
 * that order. pickWeatherIntervalByPriorityAndIntensity chooses one interval from a list. It uses
 * a priority derived from thunderstorm and precipitation mode, and breaks ties on precipitation
 * intensity.
 */
package yo.lib.mp.model.weather


import yo.lib.mp.model.weather.part.Precipitation

/**
 * Weather condition, precipitation, intensity and alert constants.
 */
object Cwf {
    /**
     * light, regular, heavy
     */
    const val INTENSITY_LIGHT: String = "light"
    const val INTENSITY_REGULAR: String = "regular"
    const val INTENSITY_HEAVY: String = "heavy"
    const val INTENSITY_UNKNOWN: String = "unknown"
    /**
     * Order matters here, because compareIntensity ranks by index: unknown < light < regular <
     * heavy.
     */
    val INTENSITY_SET: Array<String> =
        arrayOf<String>(INTENSITY_UNKNOWN, INTENSITY_LIGHT, INTENSITY_REGULAR, INTENSITY_HEAVY)

    const val PRECIP_NO: String = "no"
    const val PRECIP_RAIN: String = "rain"
    const val PRECIP_SNOW: String = "snow"
    const val PRECIP_SNOW_AND_RAIN: String = "snowAndRain"
    const val PRECIP_HAIL: String = "hail"
    const val CLOUDS_CLEAR: String = "clear"
    const val CLOUDS_FAIR: String = "fair"
    const val CLOUDS_PARTLY_CLOUDY: String = "partlyCloudy"
    const val CLOUDS_MOSTLY_CLOUDY: String = "mostlyCloudy"
    const val CLOUDS_OVERCAST: String = "overcast"
    /**
     * WeatherIconPicker.pickWeatherId returns this id when cloudiness is CLOUDS_OVERCAST.
     */
    const val CLOUDS_CLOUDY: String = "cloudy"
    const val UNSUPPORTED: String = "unsupported"
    const val THUNDERSTORM: String = "thunderstorm"

    const val PRECIP_LIGHT_RAIN: String = "lightRain"
    const val PRECIP_HEAVY_RAIN: String = "heavyRain"
    const val PRECIP_LIGHT_SNOW: String = "lightSnow"
    const val PRECIP_HEAVY_SNOW: String = "heavySnow"
    const val MIST_FOG: String = "fog"
    const val MIST_HAZE: String = "haze"
    const val MIST_SMOKE: String = "smoke"
    const val MIST_DUST: String = "dust"
    const val MIST: String = "mist"

    const val THICK_MIST: String = "thickMist"

    const val SOURCE_PWS: String = "pws"
    const val SOURCE_USER: String = "user"
    const val ALERT_ICON: String = "alert"
    const val ALERT_ICON_FLOOD: String = "flood"
    const val ALERT_ICON_FIRE: String = "fire"
    const val ALERT_ICON_FROST: String = "frost"
    const val ALERT_ICON_RAIN: String = "rain"
    const val ALERT_ICON_SNOW: String = "snow"
    const val ALERT_ICON_WIND: String = "wind"
    const val ALERT_ICON_STORM: String = "storm"
    const val ALERT_ICON_MIST: String = "mist"
    const val ALERT_ICON_THUNDERSTORM: String = "thunderstorm"
    val ALERT_ICON_SET: Array<String> =
        arrayOf<String>(
            ALERT_ICON_FLOOD,
            ALERT_ICON_FIRE,
            ALERT_ICON_FROST,
            ALERT_ICON_WIND,
            ALERT_ICON_RAIN,
            ALERT_ICON_SNOW,
            ALERT_ICON_MIST,
            ALERT_ICON_STORM,
            ALERT_ICON_THUNDERSTORM
        )

    const val ALERT_SEVERITY_EXTREME: String = "extreme"
    const val ALERT_SEVERITY_SEVERE: String = "severe"
    const val ALERT_SEVERITY_MODERATE: String = "moderate"
    const val ALERT_SEVERITY_MINOR: String = "minor"
    const val ALERT_SEVERITY_UNKNOWN: String = "unknown"
    /**
     * The array runs from lowest to highest so that compareSeverity can rank by index.
     */
    val ALERT_SEVERITY_SET: Array<String> = arrayOf<String>(
        ALERT_SEVERITY_UNKNOWN,
        ALERT_SEVERITY_MINOR,
        ALERT_SEVERITY_MODERATE,
        ALERT_SEVERITY_SEVERE,
        ALERT_SEVERITY_EXTREME
    )

    const val INFO_OUTLINE_ICON: String = "info_outline"
    const val INFO_ICON: String = "info"
    const val ALERT_OUTLINE_ICON: String = "alert_outline"
    const val DEFAULT_OVERCAST_VISIBILITY_M: Int = 8000
    const val DEFAULT_MOSTLY_CLOUDY_VISIBILITY_M: Int = 4500
    const val VISIBILITY_UNLIMITED_DISTANCE: Int = 50000

    /**
     * Rain, hail and snow-and-rain rank 2. Snow, "no", null and any other mode rank 1.
     */
    @JvmStatic
    fun getPrecipPriority(mode: String?): Int {
        if (PRECIP_SNOW_AND_RAIN == mode || PRECIP_HAIL == mode || PRECIP_RAIN == mode) return 2
        return 1
    }

    /**
     * A thunderstorm outranks every precipitation mode with priority 3.
     */
    private fun getPriority(weather: MomentWeather): Int {
        if (weather.sky.thunderstorm.have()) return 3
        return getPrecipPriority(weather.sky.precipitation.mode)
    }

    /**
     * Throws IllegalStateException on an empty list. Walks the list keeping a current best, and a
     * strictly higher priority replaces it. At equal priority, when the current best has
     * precipitation, it is replaced if WeatherUtil.compareIntensity returns a negative value for
     * the pair; otherwise the earlier interval stays. For example, fair, light rain, then
     * thunderstorm have priorities 1, 2 and 3, so the thunderstorm interval is returned.
     */
    @JvmStatic
    fun pickWeatherIntervalByPriorityAndIntensity(intervals: List<WeatherInterval>): WeatherInterval? {
        check(intervals.size != 0) { "List empty" }
        if (intervals.size == 1) return intervals[0]
        var result: WeatherInterval = intervals.first()
        for (i in intervals) {
            // The identity check skips comparing the current best with itself, which on the first
            // pass is the first element.
            if (result === i) continue
            val priority = getPriority(result.weather)
            val weatherWithHigherPriority: MomentWeather = i.weather
            val priorityNext = getPriority(weatherWithHigherPriority)
            val precipitation: Precipitation = result.weather.sky.precipitation
            if (priorityNext == priority) {
                if (precipitation.isPrecipitation()) {
                    val weatherWithHigherPriority = i
                    val intensity1: String? = precipitation.intensity
                    val intensity2: String? =
                        weatherWithHigherPriority.weather.sky.precipitation.intensity
                    if (WeatherUtil.compareIntensity(intensity1, intensity2) < 0) {
                        result = weatherWithHigherPriority
                    }
                }
            }
            // This runs after the tie check, so a higher priority always replaces the current best
            // whatever the intensities are.
            if (priorityNext > priority) result = i
        }
        return result
    }

    /**
     * Ranks by position in INTENSITY_SET, and a string not in the set gets index -1, below
     * unknown. For example, (light, heavy) compares 1 with 3 and returns -1.
     */
    fun compareIntensity(a: String, b: String): Int {
        val index1 = INTENSITY_SET.indexOf(a)
        val index2 = INTENSITY_SET.indexOf(b)
        if (index1 < index2) return -1
        if (index1 > index2) return 1
        return 0
    }

    /**
     * Uses the same scheme over ALERT_SEVERITY_SET: unknown < minor < moderate < severe < extreme,
     * and unlisted strings rank lowest.
     */
    fun compareSeverity(a: String, b: String): Int {
        val index1 = ALERT_SEVERITY_SET.indexOf(a)
        val index2 = ALERT_SEVERITY_SET.indexOf(b)
        if (index1 < index2) return -1
        if (index1 > index2) return 1
        return 0
    }

    /**
     * Severe or extreme gives the alert outline icon. Any other severity, including null, gives
     * the info outline icon.
     */
    fun iconIdForSeverity(severity: String?): String? {
        if (severity != null && isSeveritySeverOrHigher(severity)) return ALERT_OUTLINE_ICON
        return INFO_OUTLINE_ICON
    }

    fun isSeveritySeverOrHigher(severity: String): Boolean {
        return severity == ALERT_SEVERITY_EXTREME || severity == ALERT_SEVERITY_SEVERE
    }
}
