package reportweather

import weather.ui.WeatherItem
import yo.lib.mp.model.weather.UserWeather

/**
 * One weather type the user can report, at any hour: its id (as UserWeather stores it), the icon
 * and label shown for it, and whether it is selected.
 */
class ReportWeatherItem(val weatherId: String) {
    /** The icon of the weather type, as WeatherItem picks it by day or night; a caller may set another one. */
    var icon: Int = -1
        get() = if (field != -1) field else WeatherItem(weatherId).apply { updateIconResId(enabled) }.iconResId
    var selected = false
    /**
     * The dialog's day/night state, alike on all items: true while the sun is below the horizon at
     * home, when clear and partly cloudy show their night icons (as in WeatherItem).
     */
    var enabled = false

    val label: String
        get() = checkNotNull(UserWeather.getDescriptionForId(weatherId))
}
