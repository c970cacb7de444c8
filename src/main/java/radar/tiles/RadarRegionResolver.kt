/*
 * Maps a location to a radar region by checking, in order, the US flag, the European and Eastern
 * Asia radar country lists, and one literal country id; the first match wins and anything else is
 * OTHER.
 */
package radar.tiles

import yo.lib.mp.model.location.LocationConstants
import yo.lib.mp.model.location.LocationInfo

object RadarRegionResolver {
    fun resolveRegion(info: LocationInfo): RadarRegion {
            var region = RadarRegion.OTHER
            val countryId = info.countryId
            // The US check comes first, so a location flagged as US is never classified by its
            // country id.
            if (info.isUsa) {
                region = RadarRegion.UNITED_STATES
            } else if (LocationConstants.isForecaEuropeanRadarCountry(countryId)) {
                region = RadarRegion.EU
            } else if (LocationConstants.isForecaEasternAsiaRadarCountry(countryId)) {
                region = RadarRegion.EASTERN_ASIA
            } else if ("2077456" == countryId) {
                region = RadarRegion.AUSTRALIA
            }
            return region
        }
}
