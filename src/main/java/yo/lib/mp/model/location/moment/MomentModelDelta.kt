/*
 * Flags telling onChange listeners which parts of a moment model changed since the last dispatch;
 * all marks a full update, and location carries the triggering location delta. toString lists the
 * flags but omits location.
 */
package yo.lib.mp.model.location.moment

import yo.lib.mp.model.location.LocationDelta

class MomentModelDelta {
    @JvmField
    var all: Boolean = false
    @JvmField
    var weather: Boolean = false
    @JvmField
    var moment: Boolean = false
    @JvmField
    var astro: Boolean = false
    @JvmField
    var day: Boolean = false
    @JvmField
    var location: LocationDelta? = null

    override fun toString(): String {
        var result = "all=" + this.all + "\n"
        result += "weather=" + this.weather + "\n"
        result += "moment=" + this.moment + "\n"
        result += "astro=" + this.astro + "\n"
        result += "day=" + this.day
        return result
    }
}
