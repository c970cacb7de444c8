package geo

/**
 * A point on the map view, in screen pixels from its top-left corner.
 */
data class ScreenPoint(val x: Int, val y: Int)
