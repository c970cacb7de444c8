/*
 * Records which weather parts changed for one change event; toString prints each flag on its own
 * line.
 */
package yo.lib.mp.model.location.weather

class LocationWeatherDelta {

    @kotlin.jvm.JvmField
    var all = false

    var current = false

    @kotlin.jvm.JvmField
    var forecast = false

    override fun toString(): String {
        return "all=" + all + "\n" +
                "current=" + current + "\n" +
                "forecast=" + forecast
    }
}
