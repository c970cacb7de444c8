package radar.tiles

/**
 * The service that serves a radar layer's tiles; id tells tiles of different services apart in
 * the tile cache.
 */
enum class RadarProvider(val id: String) {
    FORECA("foreca"),
    NWS_RADAR("nws");

    /**
     * The analytics event that radar actions on this service's layers are logged under.
     */
    val eventName: String
        get() = "radar_$id"
}
