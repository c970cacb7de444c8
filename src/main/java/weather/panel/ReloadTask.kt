/*
 * Triggers a weather load for the panel's location with fixed arguments.
 */
package weather.panel

internal class ReloadTask(private val panel: WeatherStatePanel) : () -> Unit {
    override fun invoke() {
        panel.momentModel.location.weather.loadWeather(true, 0L, true)
    }
}
