package reportweather

import app.resources2.IconIds
import yo.lib.mp.model.weather.UserWeather

/**
 * One weather type the user can report: its id (as UserWeather stores it), the icon and label
 * shown for it, and whether it is selected and can be picked now.
 */
class ReportWeatherItem(val weatherId: String) {
    /** The icon of the weather type; a caller may set another one. */
    var icon: Int = iconForId(weatherId)
    var selected = false
    var enabled = true

    val label: String
        get() = checkNotNull(UserWeather.getDescriptionForId(weatherId))

    companion object {
        private fun iconForId(weatherId: String): Int =
            when (weatherId) {
                "thunderstorm" -> IconIds.thunderstorm
                "snowAndRain" -> IconIds.snowAndRain
                "rain" -> IconIds.rain
                "snow" -> IconIds.snow
                "clear" -> IconIds.clear
                "partlyCloudy" -> IconIds.partlyCloudy
                "overcast" -> IconIds.overcast
                else -> error("Unknown weather $weatherId")
            }
    }
}
