package app.ui2

import yo.app.R

/**
 * The map marker icons of the stations map: the picked station, a station, and a station of the
 * Full Version.
 */
object MarkerIcons {
    @JvmField
    val SELECTED = R.drawable.ic_marker_selected

    @JvmField
    val STATION = R.drawable.ic_marker_station

    @JvmField
    val PAID_STATION = R.drawable.ic_marker_paid_station
}
