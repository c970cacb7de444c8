/*
 * Row data for one weather provider entry, with optional station info.
 */
package locationsettings

import yo.lib.mp.model.location.StationInfo

class ProviderItem(
    val id: String,
    val title: String,
    val summary: String,
    val station: StationInfo? = null,
)
