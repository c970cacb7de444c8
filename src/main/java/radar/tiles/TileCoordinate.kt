package radar.tiles

/**
 * One map tile in the Web Mercator grid: column x, row y (growing southward) at the zoom level.
 */
data class TileCoordinate(val x: Int, val y: Int, val zoom: Int)
