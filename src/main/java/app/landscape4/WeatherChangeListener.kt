/*
 * Hands every value it is invoked with, of any type or null, to VillageLifePart.onWeatherChange.
 */
package app.landscape4

internal class WeatherChangeListener(private val receiver: VillageLifePart) : (Any?) -> Unit {
    fun onWeatherChange(o: Any?) {
        receiver.onWeatherChange(o)
    }

    override fun invoke(p1: Any?) {
        onWeatherChange(p1)
    }
}
