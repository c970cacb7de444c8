/*
 * Holds change flags for a location plus an optional weather delta. @JvmField exposes each one to
 * Java as a plain public field, and toString prints one per line.
 */
package yo.lib.mp.model.location

import yo.lib.mp.model.location.weather.LocationWeatherDelta

class LocationDelta {
    @JvmField
    var all = false
    @JvmField
    var home = false
    @JvmField
    var info = false
    @JvmField
    var switched = false
    @JvmField
    var weather: LocationWeatherDelta? = null

    override fun toString(): String {
        return "all=" + this.all + "\ninfo=" + this.info + "\nweather=" + this.weather + "\nhome=" + this.home + "\nswitched=" + this.switched
    }
}
