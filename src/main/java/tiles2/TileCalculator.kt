/*
 * Converts between geographic coordinates and the Web Mercator tile grid, where each axis holds
 * 2^zoom tiles and y grows southward from the top row. tileRangeFor turns a bounds' two corners
 * into tile indices. findTileAt scans that rectangle of tiles and tests each tile's geographic
 * bounds until one contains the point. tileBounds goes the other way, from tile indices back to
 * degrees.
 */
package tiles2

import geo.GeoBounds
import geo.LatLng2
import math.MathUtil
import radar.tiles.TileCoordinate
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

object TileCalculator {

    private fun latLngToTile(lat: Double, lng: Double, zoom: Int): TileCoordinate {
        // 1 shl zoom is 2^zoom; zoom 3 gives 8 tiles per axis, indices 0..7.
        val tileCount = 1 shl zoom

        // Longitude maps linearly onto x; lng 0 at zoom 3 gives floor(180 / 360 * 8) = 4.
        var x = floor((lng + 180) / 360 * tileCount).toInt()
        // Mercator projection of latitude; lat 0 gives ln(0 + 1) = 0, so y = floor(0.5 * 8) = 4 at
        // zoom 3.
        var y =
            floor((1 - ln(tan(MathUtil.toRadians(lat)) + 1 / cos(MathUtil.toRadians(lat))) / PI) / 2 * tileCount).toInt()

        // Clamping keeps edge inputs on the grid; lng 180 would otherwise give x = tileCount, and
        // latitudes past the Mercator limit give y outside 0..tileCount-1.
        if (x < 0) x = 0
        if (x >= tileCount) x = tileCount - 1
        if (y < 0) y = 0
        if (y >= tileCount) y = tileCount - 1

        return TileCoordinate(x, y, zoom)
    }

    @JvmStatic
    fun tileRangeFor(mapRegion: GeoBounds, zoom: Int): TileRange {
        // The northeast corner yields the largest x and smallest y, which is why findTileAt loops
        // southwest-to-northeast on x and northeast-to-southwest on y.
        val northEast = latLngToTile(mapRegion.northeast.latitude, mapRegion.northeast.longitude, zoom)
        val southWest = latLngToTile(mapRegion.southwest.latitude, mapRegion.southwest.longitude, zoom)
        return TileRange(northEast, southWest)
    }

    @JvmStatic
    fun findTileAt(geoPoint: LatLng2, visibleRegion: GeoBounds, zoom: Int): TileCoordinate? {
        // simply iterating over tiles and checking if the geoPoint lies inside the tile
        val tileRange = tileRangeFor(visibleRegion, zoom)

        (tileRange.southWestTile.x..tileRange.northEastTile.x).forEach { x ->
            (tileRange.northEastTile.y..tileRange.southWestTile.y).forEach { y ->
                if (tileContains(geoPoint, x, y, zoom)) {
                    return TileCoordinate(x, y, zoom)
                }
            }
        }
        return null
    }

    private fun tileContains(point: LatLng2, x: Int, y: Int, zoom: Int): Boolean {
        val tileBounds = tileBounds(x, y, zoom)

        val geoBounds = GeoBounds(
            LatLng2(tileBounds.north, tileBounds.west),
            LatLng2(tileBounds.south, tileBounds.east)
        )

        return geoBounds.contains(point)
    }

    @JvmStatic
    fun floatToInt(f: Float): Int {
        return f.toInt()
    }

    @JvmStatic
    fun tileBounds(x: Int, y: Int, zoom: Int): TileBounds {
        val tileBounds = TileBounds()
        tileBounds.south = tileToLatitude(y, zoom)
        tileBounds.north = tileToLatitude(y + 1, zoom)
        tileBounds.west = tileToLongitude(x, zoom)
        tileBounds.east = tileToLongitude(x + 1, zoom)
        return tileBounds
    }

    private fun tileToLatitude(y: Int, zoom: Int): Double {
        // Inverse Mercator: y = 0 gives atan(sinh(PI)), about 85.05 degrees, and y = z / 2 gives
        // 0.
        val z = 2.0.pow(zoom.toDouble()) // number of tiles per axis
        val lat = PI - (2.0 * PI * y) / z

        val sinh = sinh(lat)
        val atan = atan(sinh)
        val latitude = MathUtil.toDegrees(atan)

        return latitude
    }

    private fun tileToLongitude(x: Int, zoom: Int): Double {
        // Inverse of the longitude mapping; x = 4 at zoom 3 gives 4 / 8 * 360 - 180 = 0.
        return (x / 2.0.pow(zoom.toDouble())) * 360.0 - 180
    }

    /**
     * Mutable holder for a tile's edges in degrees, filled by tileBounds.
     */
    class TileBounds {
        var south = 0.0
        var north = 0.0
        var east = 0.0
        var west = 0.0
    }
}
