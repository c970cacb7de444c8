/*
 * Turns a moment's weather readings into short display strings: temperature, feels-like, dew
 * point, humidity, pressure, wind, visibility, description and update age. Most formatters first
 * check the weather's have flag, its expiry where they test it, and the reading's error, returning
 * "?" or an empty string when data is missing. Units come from the current unit system, and labels
 * come from Strings lookups. NaN readings without an error are reported to crash reporting and
 * then shown as unknown. Wind direction is mapped onto 16 compass sectors, and rain rates map to
 * intensity words that can be compared by rank.
 */
package yo.lib.mp.model.weather

import app.core.Log2
import i18n.Strings
import math.MathUtils
import app.telemetry.CrashReporting
import app.time.NotificationLayoutConfig
import app.time.TimeUtils
import app.units.UnitPostfixes
import app.units.UnitSystems
import yo.lib.mp.model.weather.part.Wind
import yo.lib.mp.model.weather.part.WindDirection
import yo.lib.mp.model.yodata.YoNumber
import kotlin.math.abs
import kotlin.math.floor

object WeatherUtil {
    const val TEMPERATURE_UNKNOWN = "?"
    /**
     * Width in degrees of one of the 16 compass sectors (360 / 16).
     */
    private const val DA = 22.5f

    /**
     * Compares by rank, where light is 1, regular is 2, heavy is 3 and null or unknown is 0. For
     * example, heavy against light gives 2, and light against null gives 1.
     */
    @JvmStatic
    fun compareIntensity(a: String?, b: String?): Int = a.getIntensityInt() - b.getIntensityInt()

    @JvmStatic
    fun formatDescription(weather: MomentWeather): String {
        val d = weather.sky.description
        if (d.error != null || !weather.have) {
            return Strings.get("Description") + " " + TEMPERATURE_UNKNOWN
        }
        if (d.value == null) {
            Log2.error("param.value is null")
        }
        // A missing value with no error is logged and then still throws IllegalStateException.
        var value = checkNotNull(d.value) { "param.value is null" }
        if (!d.noTranslate) {
            // Translation falls back to the raw value when the locale has no entry for it.
            value = SkyDescriptionLocale.get(value) ?: value
        }
        return value
    }

    @JvmStatic
    fun formatDewPoint(weather: MomentWeather): String {
        val d = weather.dewPoint
        val header = Strings.get("Dew point")
        // Unlike feels-like, an expired moment also hides the dew point.
        if (d.error != null || !weather.have || weather.isExpired) {
            return "$header $TEMPERATURE_UNKNOWN"
        }
        val temp = UnitSystems.formatValue("temperature", d.value, false) + "°"
        return "$header $temp"
    }

    @JvmStatic
    fun formatFeelsLike(weather: MomentWeather): String {
        val header = Strings.get("Feels like") + " "

        val d = weather.feelsLikeTemperature
        // NaN is treated as unknown here, without any crash report.
        if (d.error != null || !weather.have || d.value.isNaN()) {
            return header + WeatherUtil.TEMPERATURE_UNKNOWN
        }
        return header + UnitSystems.formatValue("temperature", d.value, false) + "°"
    }

    @JvmStatic
    fun formatForecastProvider(providerId: String): String = when (providerId) {
        WeatherRequest.PROVIDER_METNO -> Strings.format("Forecast from {0}", "MET Norway")
        WeatherRequest.PROVIDER_NWS -> Strings.format("Forecast from {0}", "NWS")
        WeatherRequest.PROVIDER_OWM -> Strings.format("Forecast from {0}", "OWM")
        WeatherRequest.PROVIDER_FORECA -> Strings.format("Forecast from {0}", "Foreca")
        else -> ""
    }

    @JvmStatic
    fun formatHumidity(weather: MomentWeather): String {
        val h = weather.humidity
        var value = TEMPERATURE_UNKNOWN
        if (h.error == null && weather.have) {
            if (h.value.isNaN()) {
                CrashReporting.setStringKey("weather", weather.toString())
                CrashReporting.recordException(IllegalStateException("Humidity is null"))
            } else {
                // Humidity is stored as a fraction, so 0.654 becomes 65.4, which rounds to "65%".
                value = MathUtils.roundToInt(h.value * 100).toString() + "%"
            }
        }
        return Strings.get("Humidity") + " " + value
    }

    @JvmStatic
    fun formatPressureValue(weather: MomentWeather): String {
        val p = weather.pressure
        var pressureValue = p.value
        // NaN is checked on the station-level value even when the sea-level value will be
        // displayed.
        if (pressureValue.isNaN()) {
            CrashReporting.setStringKey("weather", weather.toString())
            CrashReporting.setStringKey("wind", p.toString())
            CrashReporting.recordException(IllegalStateException("pressure.value is NaN, but no error"))
            return TEMPERATURE_UNKNOWN
        }

        val units = UnitSystems.getCurrent()
        // With sea-level pressure selected, valueSea replaces the station value and is itself
        // checked for NaN.
        if (units.getPressureLevel() == "sea") {
            pressureValue = p.valueSea
            if (pressureValue.isNaN()) return TEMPERATURE_UNKNOWN
        }
        return UnitSystems.formatValue("pressure", pressureValue, true)
    }

    @JvmStatic
    fun formatShorterWindDirection(weather: MomentWeather): String {
        val wind: Wind = weather.wind
        if (!weather.have || weather.isExpired || wind.error != null) return ""

        val d: WindDirection = wind.direction
        // A variable direction gives an empty string here, while formatWindDirection(weather)
        // shows "Variable" instead.
        if (d.variable) return ""

        return formatWindDirection(d.value, true, false)
    }

    @JvmStatic
    fun formatTemperature(weather: MomentWeather, spellOut: Boolean, allowCapital: Boolean = false): String =
        formatTemperature(weather, weather.temperature, spellOut, allowCapital)

    @JvmStatic
    fun formatUpdateTime(weather: MomentWeather, isState: Boolean): String {
        val title = formatUpdateTimeTitle(weather, isState)
        val timeMs = weather.updateTime.value
        val whenStr = formatUpdateTimeWhen(timeMs)
        // A colon separates the title when the age is 60 seconds or less, so formatUpdateTimeWhen
        // has replaced the age with "Just now".
        if (isUpdatedJustNow(timeMs)) return "$title: $whenStr"
        return "$title $whenStr"
    }

    @JvmStatic
    fun formatUpdateTimeTitle(weather: MomentWeather, isState: Boolean): String {
        val source = weather.source
        if (source == WeatherRequest.CURRENT) {
            var result = Strings.get("Observed")
            // Current conditions say "Observed" only when there is a station id and the data was
            // not substituted.
            if (weather.stationId == null || weather.isSubstituted) result = Strings.get("Updated")
            return result
        }
        if (source == WeatherRequest.NOWCASTING && isState) return Strings.get("Updated")
        if (source == WeatherRequest.FORECAST) return Strings.get("Forecast issued")
        return Strings.get("Updated")
    }

    @JvmStatic
    fun formatUpdateTimeWhen(l: Long): String {
        var result: String
        val ageSec = getWeatherAgeSec(l)
        if (TimeUtils.isUnset(l) || ageSec == -1L) {
            result = "?"
        } else {
            result = NotificationLayoutConfig.formatAge(ageSec)
            // Within the first minute, the formatted age is replaced by "Just now".
            if (isUpdatedJustNow(l)) result = Strings.get("Just now")
        }
        return result
    }

    @JvmStatic
    fun formatVisibility(weather: MomentWeather): String {
        val visibility = weather.visibility.raw
        var result = Strings.get("Visibility")
        if (visibility.error != null || !weather.have) {
            result += " ?"
        } else {
            val valueStr: String
            if (visibility.isUnlimited) {
                valueStr = Strings.get("Unlimited")
            } else {
                val distance = visibility.distance
                var unit = UnitSystems.getCurrent().getUnit("distance")
                // Below 2000 distance units, a metric system shows metres and an imperial system
                // shows feet instead of km or miles.
                if (distance < 2000f) {
                    when (unit) {
                        "mile" -> unit = "foot"
                        "km" -> unit = "m"
                    }
                }
                valueStr = UnitSystems.formatValue("distance", distance, true, unit)
            }
            result += " $valueStr"
        }
        return result
    }

    @JvmStatic
    fun formatWindDirection(weather: MomentWeather): String {
        val wind: Wind = weather.wind
        if (!weather.have || weather.isExpired || wind.error != null) return ""
        val d = wind.direction

        // Uses the tight, 8-sector form.
        if (d.variable) return Strings.get("Variable")
        return formatWindDirection(d.value, true, false)
    }

    @JvmStatic
    fun formatWindSpeed(weather: MomentWeather): String {
        val wind = weather.wind
        val speedValue = wind.speed.value

        if (!weather.have || weather.isExpired || wind.error != null) return TEMPERATURE_UNKNOWN
        val speed = wind.speed
        if (speed.error != null) return TEMPERATURE_UNKNOWN
        if (speed.value.isNaN()) {
            CrashReporting.setStringKey("weather", weather.toString())
            CrashReporting.setStringKey("wind", wind.toString())
            CrashReporting.recordException(IllegalStateException("wind.speed.value is NaN, but no error"))
            return TEMPERATURE_UNKNOWN
        }
        // Calm is checked only after the NaN check, so a NaN speed never reaches this line.
        if (wind.speed.calm) return Strings.get("Calm")
        var windValue = UnitSystems.formatValue("wind_speed", abs(speedValue), false)
        val gustsSpeedValue = wind.gustsSpeed.value
        // A gust range is added only when gusts differ from the speed by more than 0.01 and still
        // differ once formatted. Speed 5 and gusts 9 give "5-9", while 5 and 5.004 give just "5".
        if (!gustsSpeedValue.isNaN() && abs(abs(speedValue) - abs(gustsSpeedValue)) > 0.01) {
            val s2 = UnitSystems.formatValue("wind_speed", abs(gustsSpeedValue), false)
            if (s2 != windValue) windValue = windValue + "-" + s2
        }
        val windName = checkNotNull(UnitSystems.getCurrent().getUnit("wind_speed"))
        val postfix = UnitPostfixes.getPostfix(windName)
        return "$windValue $postfix"
    }

    @JvmStatic
    fun getWeatherAgeSec(weather: MomentWeather): Long {
        val timeMs = weather.updateTime.value
        // An update time of 0 means unset and gives -1; otherwise the age is computed from now.
        if (timeMs == 0L) return -1
        return getWeatherAgeSec(timeMs)
    }

    /**
     * True for ages from 0 to 60 seconds, including times in the future, which getWeatherAgeSec
     * clamps to 0.
     */
    @JvmStatic
    fun isUpdatedJustNow(timeMs: Long): Boolean = getWeatherAgeSec(timeMs) <= 60

    /**
     * A null rate throws and NaN gives null. Negative rates are logged and treated as 0, which
     * also gives null. Otherwise 0.5 gives light, 3 gives regular and 10 gives heavy, with the 1
     * and 4 mm/h bounds included in the lower band.
     */
    @JvmStatic
    fun mapRainRateToIntensity(mmHr: Float?): String? {
        if (mmHr == null) throw IllegalStateException("Required value was null.")
        if (mmHr.isNaN()) return null
        var rate = mmHr
        if (rate < 0f) {
            Log2.error("rate < 0")
            rate = 0f
        }
        if (rate == 0f) return null
        if (rate <= 1) return "light"
        if (rate <= 4) return "regular"
        return "heavy"
    }

    @JvmStatic
    fun selectTrend(weather: MomentWeather): Float {
        val p = weather.pressure
        val units = UnitSystems.getCurrent()

        // Chooses the trend that matches the pressure level formatPressureValue displays.
        if (units.getPressureLevel() == "sea") {
            return p.trendSea
        }
        return p.trend
    }

    /**
     * The ranks used by compareIntensity.
     */
    @JvmStatic
    private fun String?.getIntensityInt(): Int = when (this) {
        "light" -> 1
        "regular" -> 2
        "heavy" -> 3
        else -> 0
    }

    @JvmStatic
    fun formatTemperature(weather: MomentWeather, tem: YoNumber, spellOut: Boolean, allowCapital: Boolean): String {
        if (!weather.have || weather.isExpired || tem.error != null) {
            return TEMPERATURE_UNKNOWN
        }
        return formatTemperature(tem.value, spellOut, allowCapital)
    }

    @JvmStatic
    fun getWeatherAgeSec(timeMs: Long): Long {
        val ageMs = TimeUtils.currentTimeMs() - timeMs
        // Whole seconds are rounded down: 90,500 ms gives 90. Future times are clamped to 0.
        val ageSec = floor((ageMs / 1000f).toDouble()).toLong()
        return if (ageSec < 0) 0 else ageSec
    }

    @JvmStatic
    fun formatTemperature(value: Float, spellOut: Boolean, allowCapital: Boolean): String {
        var postfix: String
        // allowCapital forces the degree sign even when the unit system omits it.
        if (allowCapital || !UnitSystems.getCurrent().isDegreeSignOmitted()) {
            postfix = "°"
        } else {
            postfix = ""
        }
        // Spelled-out form replaces the degree sign with the unit's postfix.
        if (spellOut) {
            val s = checkNotNull(UnitSystems.getCurrent().getUnit("temperature"))
            postfix = UnitPostfixes.getPostfix(s)
        }
        return UnitSystems.formatValue("temperature", value, false) + postfix
    }

    /**
     * tight uses one-letter point names and no separator. total adds the secondary intercardinal
     * sectors such as north-north-east. NaN gives an empty string.
     */
    @JvmStatic
    fun formatWindDirection(direction: Float, tight: Boolean, total: Boolean): String {
        if (direction.isNaN()) return ""
        val language = checkNotNull(Strings.getLocale())
        val locale = Strings.getLanguage(language)
        var s_N = Strings.get("North")
        // The one-letter cut is overridden for locales whose first letter would be ambiguous or
        // unsuitable.
        if (tight) {
            s_N = s_N.substring(0, 1)
            if (locale == "pl") s_N = "N"
            if (locale == "uk") s_N = "Пн"
        }
        var s_S = Strings.get("South")
        if (tight) {
            s_S = s_S.substring(0, 1)
            if (locale == "pl") s_S = "S"
            if (locale == "uk") s_S = "Пд"
        }
        var s_W = Strings.get("West")
        if (tight) {
            s_W = s_W.substring(0, 1)
            if (locale == "pl") s_W = "W"
            if (locale == "hu") s_W = "NY"
        }
        var s_E = Strings.get("East")
        if (tight) {
            if (locale == "pl") s_E = "E"
            s_E = s_E.substring(0, 1)
        }
        // 16 sectors of DA degrees each, centered on the compass points
        var s_NO = ""
        // North covers below 11.25 and above 348.75 degrees.
        if (direction < DA / 2 || direction > 360 - DA / 2) {
            s_NO = s_N
        } else {
            val sep = if (tight) "" else "-"
            // Each branch's upper bound is k·DA + DA/2. For 30 degrees with tight set, total=false
            // skips to the 56.25 bound and gives "NE", while total=true stops at the 33.75 bound
            // and gives "NNE".
            if (total && direction < DA + DA / 2) {
                s_NO = s_N + sep + s_N + sep + s_E
            } else if (direction < 2 * DA + DA / 2) {
                s_NO = s_N + sep + s_E
            } else if (total && direction < 3 * DA + DA / 2) {
                s_NO = s_E + sep + s_N + sep + s_E
            } else if (direction < 4 * DA + DA / 2) {
                s_NO = s_E
            } else if (total && direction < 5 * DA + DA / 2) {
                s_NO = s_E + sep + s_S + sep + s_E
            } else if (direction < 6 * DA + DA / 2) {
                s_NO = s_S + sep + s_E
            } else if (total && direction < 7 * DA + DA / 2) {
                s_NO = s_S + sep + s_S + sep + s_E
            } else if (direction < 8 * DA + DA / 2) {
                s_NO = s_S
            } else if (total && direction < 9 * DA + DA / 2) {
                s_NO = s_S + sep + s_S + sep + s_W
            } else if (direction < 10 * DA + DA / 2) {
                s_NO = s_S + sep + s_W
            } else if (total && direction < 11 * DA + DA / 2) {
                s_NO = s_W + sep + s_S + sep + s_W
            } else if (direction < 12 * DA + DA / 2) {
                s_NO = s_W
            } else if (total && direction < 13 * DA + DA / 2) {
                s_NO = s_W + sep + s_N + sep + s_W
            } else if (direction < 14 * DA + DA / 2) {
                s_NO = s_N + sep + s_W
            } else if (total && direction < 15 * DA + DA / 2) {
                s_NO = s_N + sep + s_N + sep + s_W
            } else if (direction < 16 * DA + DA / 2) {
                s_NO = s_N
            } else Log2.error("WindArrow, text not found for direction")
        }
        return s_NO
    }
}
