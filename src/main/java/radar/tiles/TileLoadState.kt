package radar.tiles

/**
 * Where a radar tile stands in its loading.
 */
enum class TileLoadState {
    DEFAULT,
    LOADING,
    LOADED_LOW_RES,
    LOADED_HIGH_RES,
    ERROR;

    val isError: Boolean
        get() = this == ERROR

    /**
     * Loaded, at low or high resolution.
     */
    val isComplete: Boolean
        get() = this == LOADED_LOW_RES || this == LOADED_HIGH_RES
}
