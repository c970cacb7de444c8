package weather.ui

import app.resources2.IconIds
import yo.lib.mp.model.weather.UserWeather

class WeatherItem(val weatherId: String) {

    companion object {
        /**
         * Only "clear" and "partlyCloudy" have alternative icons. Any other unknown type throws
         * IllegalStateException.
         */
        private fun mapIconResId(type: String, alternative: Boolean) =
                when (type) {
                    "thunderstorm" -> IconIds.thunderstorm
                    "snowAndRain" -> IconIds.snowAndRain
                    "rain" -> IconIds.rain
                    "snow" -> IconIds.snow
                    "clear" -> if (alternative) IconIds.clearAlternative else IconIds.clear
                    "partlyCloudy" -> if (alternative) IconIds.partlyCloudyAlternative else IconIds.partlyCloudy
                    "overcast" -> IconIds.overcast
                    else -> error("Unknown type $type")
                }
    }

    var selected = false
    /**
     * Stays -1 until updateIconResId is called, so that call must precede binding.
     */
    var iconResId = -1
        private set
    /**
     * -1 means no highlight icon, and WeatherViewHolder then keeps the normal icon.
     */
    var highlightIconResId = -1
    val description: String
        get() = checkNotNull(UserWeather.getDescriptionForId(weatherId))

    fun updateIconResId(alternative: Boolean) {
        iconResId = mapIconResId(weatherId, alternative)
    }
}
