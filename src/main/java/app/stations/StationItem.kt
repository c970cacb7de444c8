/*
 * List row for a weather station, holding its provider, position, optional station data and
 * weather, plus labels and flags derived from them.
 */
package app.stations

import app.units.UnitSystems
import i18n.Strings
import yo.lib.mp.model.location.StationInfo

class StationItem(
    id: String,
    name: String,
    providerId: String,
    stationInfo: StationInfo?
) : ListItemBase(ItemType.TYPE_STATION, id, name, null) {
    var summary = ""
    /**
     * NaN means the distance is unknown, and distanceLabel is then empty.
     */
    var distance = Float.NaN
    var selected = false
    var favorite = false
    var latitude = 0.0
    var longitude = 0.0
    val providerId: String = providerId
    var stationInfo: StationInfo? = stationInfo
    /** The station's latest weather, once its list loads it; null until then. */
    var weather: ProviderInfo? = null

    /**
     * Computed once on first read, so later changes to stationInfo do not update it; it is true
     * only for an aeris personal station that is not free.
     */
    val paidPws: Boolean by lazy {
        "aeris" == this.providerId && this.stationInfo?.isPws() == true && this.stationInfo?.isFree() == false
    }

    /**
     * The distance is multiplied by 1000 before formatting, e.g. 2.5 becomes 2500.
     */
    val distanceLabel: String
        get() = if (distance.isNaN()) "" else Strings.localize("Distance") + " - " + UnitSystems.formatValue(
            "distance",
            distance * 1000,
            true
        )

    override fun toString(): String {
        return super.toString() + ": " + itemId + "/" + providerId
    }
}
