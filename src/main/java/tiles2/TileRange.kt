/*
 * Holds the tiles containing a region's northeast and southwest corners.
 */
package tiles2

import radar.tiles.TileCoordinate

class TileRange(val northEastTile: TileCoordinate, val southWestTile: TileCoordinate)
