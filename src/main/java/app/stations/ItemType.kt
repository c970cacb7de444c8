package app.stations

/**
 * The kind of a row in the station and provider lists; a row's view type is its ordinal.
 */
enum class ItemType {
    TYPE_PROVIDER,
    TYPE_STATION,
    TYPE_LOADING,
    TYPE_ERROR,
    TYPE_HEADER,
    TYPE_ADD_CUSTOM_WEATHER_STATION
}
