package radar.tiles

/**
 * A radar or precipitation layer: layerId is the image id that the capabilities data lists for
 * it, source the service that serves its tiles.
 */
enum class RadarLayer(val layerId: Int, val source: RadarProvider) {
    FORECA_PRECIP_FORECAST(1, RadarProvider.FORECA),
    FORECA_PRECIP_FORECAST_15MIN(2, RadarProvider.FORECA),
    FORECA_EU_RADAR(3, RadarProvider.FORECA),
    FORECA_NA_RADAR(4, RadarProvider.FORECA),
    FORECA_AUSTRALIA_RADAR(5, RadarProvider.FORECA),
    FORECA_EASTERN_ASIA_RADAR(6, RadarProvider.FORECA),
    NWS_RADAR(7, RadarProvider.NWS_RADAR)
}
