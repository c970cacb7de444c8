package geo

/**
 * The map's own controls and gestures that the app turns on or off.
 */
interface MapUiSettings {
    var zoomControlsEnabled: Boolean

    var rotateGesturesEnabled: Boolean
}
