package yo.lib.mp.model.location.geo

/**
 * What changed in a GeoLocationInfo since its last apply(); all marks the whole info as changed.
 */
class GeoLocationInfoDelta {
    @JvmField
    var all: Boolean = false

    override fun toString(): String {
        return if (all) "all" else ""
    }
}
