package radar.tiles

/**
 * Where a radar tile stands in its loading.
 */
enum class TileLoadState {
    DEFAULT,
    LOADING,
    LOADED_LOW_RES,
    LOADED_HIGH_RES,
    ERROR
}
