package app.icons

import yo.app.R

/**
 * The station logos, one drawable per station type, with consecutive ids in the order of
 * [yo.lib.mp.model.location.StationInfo.LOGO_TYPES]: a station's logo is the base id plus its
 * type's index.
 */
object StationLogos {
    @JvmStatic
    fun baseResourceId(): Int = R.drawable.station_logo_metar
}
