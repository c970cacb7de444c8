/*
 * Maps a MomentWeather snapshot to a weather icon in two steps. pickWeatherId reduces the sky
 * state to one Cwf condition string by a fixed precedence, and convertForDayTime turns that string
 * into a WeatherIcon constant, using night variants for the lighter cloud cover. pickForDayTime
 * chains the two, and pickNativeIconOffset shifts its result further. The class keeps no state, so
 * its methods can be called in any order.
 */
package yo.lib.mp.model.ui

import app.core.Log2

import yo.lib.mp.model.weather.Cwf
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.icon.WeatherIcon
import yo.lib.mp.model.weather.part.WeatherSky

class WeatherIconPicker {
    /**
     * Returns -1 for a null id and WeatherIcon.UNSUPPORTED for any id it does not match. Only
     * clear, fair, partly cloudy and mostly cloudy have night variants, so isNight is ignored for
     * every other condition.
     */
    fun convertForDayTime(weatherId: String?, isNight: Boolean): Int {
        if (weatherId == null) return -1
        if (Cwf.CLOUDS_CLEAR == weatherId) {
            return if (isNight) WeatherIcon.CLEAR_NIGHT else WeatherIcon.CLEAR
        }
        if (Cwf.CLOUDS_FAIR == weatherId) {
            return if (isNight) WeatherIcon.FAIR_NIGHT else WeatherIcon.FAIR
        }
        if (Cwf.CLOUDS_PARTLY_CLOUDY == weatherId) {
            return if (isNight) WeatherIcon.PARTLY_CLOUDY_NIGHT else WeatherIcon.PARTLY_CLOUDY
        }
        if (Cwf.CLOUDS_MOSTLY_CLOUDY == weatherId) {
            return if (isNight) WeatherIcon.MOSTLY_CLOUDY_NIGHT else WeatherIcon.MOSTLY_CLOUDY
        }
        // pickWeatherId returns CLOUDS_CLOUDY for overcast cover, so overcast skies land on the
        // OVERCAST icon.
        if (weatherId == Cwf.CLOUDS_CLOUDY) {
            return WeatherIcon.OVERCAST
        }
        if (weatherId == Cwf.MIST) {
            return WeatherIcon.FOG
        }
        if (weatherId == Cwf.THICK_MIST) {
            return WeatherIcon.THICK_MIST
        }
        if (weatherId == Cwf.THUNDERSTORM) {
            return WeatherIcon.THUNDERSTORM
        }
        if (weatherId == Cwf.PRECIP_LIGHT_RAIN) {
            return WeatherIcon.LIGHT_RAIN
        }
        if (weatherId == Cwf.PRECIP_RAIN) {
            return WeatherIcon.RAIN
        }
        if (weatherId == Cwf.PRECIP_HEAVY_RAIN) {
            return WeatherIcon.HEAVY_RAIN
        }
        if (weatherId == Cwf.PRECIP_LIGHT_SNOW) {
            return WeatherIcon.LIGHT_SNOW
        }
        if (weatherId == Cwf.PRECIP_SNOW) {
            return WeatherIcon.SNOW
        }
        if (weatherId == Cwf.PRECIP_HEAVY_SNOW) {
            return WeatherIcon.HEAVY_SNOW
        }
        if (weatherId == Cwf.PRECIP_SNOW_AND_RAIN) {
            return WeatherIcon.SNOW_AND_RAIN
        }
        if (weatherId == Cwf.UNSUPPORTED) return WeatherIcon.UNSUPPORTED
        return WeatherIcon.UNSUPPORTED
    }

    fun pickForDayTime(weather: MomentWeather?, isNight: Boolean): Int {
        return convertForDayTime(pickWeatherId(weather), isNight)
    }

    fun pickNativeIconOffset(weather: MomentWeather?, isNight: Boolean): Int {
        val index: Int = pickForDayTime(weather, isNight)
        if (index >= WeatherIcon.SNOW_AND_RAIN) return index - 2
        return index
    }

    /**
     * Checks run in order of precedence and the first match wins: thunderstorm, snow and rain,
     * rain or hail, snow, any mist type, low visibility, then cloud cover. Returns null when
     * weather is null or has no data.
     */
    fun pickWeatherId(weather: MomentWeather?): String? {
        if (weather == null || !weather.have) return null
        val sky: WeatherSky = weather.sky
        val cloudness: String? = sky.clouds.value
        val precipMode: String? = sky.precipitation.mode
        val mistType: String? = sky.mist.type
        if (sky.thunderstorm.have()) return Cwf.THUNDERSTORM
        val intensity: String? = sky.precipitation.intensity
        if (precipMode == Cwf.PRECIP_SNOW_AND_RAIN) return Cwf.PRECIP_SNOW_AND_RAIN
        // This is the result for every branch that matches nothing, such as an intensity outside
        // the four known values.
        var iconId: String? = Cwf.UNSUPPORTED
        // Hail is shown as rain, and an unknown intensity counts as regular. For example, hail
        // with heavy intensity gives PRECIP_HEAVY_RAIN.
        if (precipMode == Cwf.PRECIP_RAIN || precipMode == Cwf.PRECIP_HAIL) {
            if (Cwf.INTENSITY_LIGHT == intensity) {
                iconId = Cwf.PRECIP_LIGHT_RAIN
            } else if (Cwf.INTENSITY_REGULAR == intensity || Cwf.INTENSITY_UNKNOWN == intensity) {
                iconId = Cwf.PRECIP_RAIN
            } else if (Cwf.INTENSITY_HEAVY == intensity) {
                iconId = Cwf.PRECIP_HEAVY_RAIN
            } else if (intensity == null) {
                Log2.i("SkyBitmapPicker, rain intensity missing")
            }
            return iconId
        }
        if (precipMode == Cwf.PRECIP_SNOW) {
            if (Cwf.INTENSITY_LIGHT == intensity) {
                iconId = Cwf.PRECIP_LIGHT_SNOW
            } else if (Cwf.INTENSITY_REGULAR == intensity || Cwf.INTENSITY_UNKNOWN == intensity) {
                iconId = Cwf.PRECIP_SNOW
            } else if (Cwf.INTENSITY_HEAVY == intensity) {
                iconId = Cwf.PRECIP_HEAVY_SNOW
            } else if (intensity == null) {
                Log2.i("SkyBitmapPicker, rain intensity missing")
            }
            return iconId
        }
        // Any non-null mist type reduces to the single MIST id and wins over visibility and
        // clouds.
        if (mistType != null) return Cwf.MIST
        val visibility: Float = weather.visibility.raw.distance
        // A NaN distance skips this test. For example, 800 gives THICK_MIST, while 1000 falls
        // through to the cloud checks.
        if (!visibility.isNaN() && visibility < 1000) {
            return Cwf.THICK_MIST
        }
        // Only modes not handled above and other than "no" reach this point, and they yield
        // UNSUPPORTED instead of a cloud icon. A null mode falls through to the clouds.
        if (precipMode != null && precipMode != Cwf.PRECIP_NO) {
            Log2.l("WeatherIconPicker, precipMode missing")
            return iconId
        }
        if (Cwf.CLOUDS_CLEAR == cloudness) return Cwf.CLOUDS_CLEAR
        if (Cwf.CLOUDS_FAIR == cloudness) return Cwf.CLOUDS_FAIR
        // Partly and mostly cloudy pass through unchanged and overcast becomes CLOUDS_CLOUDY. Any
        // other cloudiness, or null, stays UNSUPPORTED.
        if (cloudness == Cwf.CLOUDS_PARTLY_CLOUDY || cloudness == Cwf.CLOUDS_MOSTLY_CLOUDY) {
            iconId = cloudness
        } else if (cloudness == Cwf.CLOUDS_OVERCAST) iconId = Cwf.CLOUDS_CLOUDY
        return iconId
    }

    fun dispose() {
    }

    companion object {
        const val INDEX_LOCK: Int = 22
    }
}
