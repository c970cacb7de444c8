/*
 * Projects a map tile's lat/lng bounds to the screen and insets the rectangle by 64 screen units
 * on each edge. The south-west corner becomes the first (left, top) pair and the north-east corner
 * the second. The padding is added to the first pair and subtracted from the second, so a left x
 * of 100 becomes 164 and a right x of 676 becomes 612.
 */
package tile.bounds

import android.graphics.RectF
import geo.LatLng2
import geo.MapProjection
import radar.tiles.TileCoordinate
import tiles2.TileCalculator

object TileRectCalculator {
    fun tileScreenRect(mapProjection: MapProjection, tileParams: TileCoordinate): RectF {
        val tileBounds = TileCalculator.tileBounds(tileParams.x, tileParams.y, tileParams.zoom)
        val leftTop = mapProjection.toScreenLocation(LatLng2(tileBounds.south, tileBounds.west))
        val bottomRight = mapProjection.toScreenLocation(LatLng2(tileBounds.north, tileBounds.east))
        val padding = 64
        return RectF(
                (leftTop.x + padding).toFloat(),
                (leftTop.y + padding).toFloat(),
                (bottomRight.x - padding).toFloat(),
                (bottomRight.y - padding).toFloat())
    }
}
