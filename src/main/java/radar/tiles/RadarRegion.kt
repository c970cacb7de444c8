package radar.tiles

/**
 * The part of the world a location falls in, which picks the radar layer shown there.
 */
enum class RadarRegion {
    UNITED_STATES,
    EU,
    EASTERN_ASIA,
    AUSTRALIA,
    OTHER
}
