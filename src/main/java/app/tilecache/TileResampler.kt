package app.tilecache

import app.telemetry.CrashReporting
import radar.tiles.TileParams
import tiles2.TileImageProcessor

class TileResampler : TileMapper {

    /**
     * Scales a given tile params to a new zoom level.
     * The returned TileParams keeps the time and api of the original,
     * with x and y divided by the scale between the two zoom levels.
     * @param params The original tile params.
     * @param zoom The target zoom level.
     * @return The scaled tile params at the new zoom level.
     */
    override fun scaleKey(params: TileParams, zoom: Int): TileParams {
        // Dividing the coordinates moves a tile to its ancestor, so the target zoom must not
        // exceed params.zoom. For example, x=13 at zoom 6 scaled to zoom 4 gives factor 4 and x=3.
        val scaleFactor = 1 shl (params.zoom - zoom)
        val newX = params.x / scaleFactor
        val newY = params.y / scaleFactor
        return TileParams(newX, newY, zoom, params.timeMoment, params.api)
    }

    /**
     * Resamples a source tile to a higher zoom level, cropping the appropriate quadrant.
     * @param targetParams The tile params of the tile to be resampled.
     * @param sourceTile The source tile data.
     * @return The resampled tile data for the specified quadrant.
     */
    override fun applyTile(targetParams: TileParams, sourceTile: TileData): TileData {
        val lowerZoom = sourceTile.params.zoom
        val upperZoom = targetParams.zoom
        // The source must be an ancestor or the same zoom as the target.
        check(upperZoom >= lowerZoom && upperZoom >= 1) { "Invalid target zoom level" }

        // Resample the lower zoom tile to the upper zoom by cropping the according quadrants
        val subTileScale = 1 shl (upperZoom - lowerZoom)
        // The size assumes 256-pixel tiles. It reaches 0 once the zoom difference exceeds 8. That
        // case is reported and cropped at size 1 instead of failing.
        val subTileSize = 256 / subTileScale
        val upperX = targetParams.x
        val upperY = targetParams.y
        val xShift = upperX / subTileScale
        val yShift = upperY / subTileScale
        // The offsets are the target's cell index within the source's grid. For example, x=13 with
        // scale 4 gives offset 1.
        val xOffset = upperX - xShift * subTileScale
        val yOffset = upperY - yShift * subTileScale
        val realSubTileSize = if (subTileSize == 0) {
            CrashReporting.setStringKey(
                "context",
                "subTitleScale=$subTileScale, diff=${upperZoom - lowerZoom}, targetZoom=$upperZoom, sourceZoom=$lowerZoom"
            )
            CrashReporting.recordException(IllegalStateException("subTitleSize is 0"))
            1
        } else {
            subTileSize
        }
        val bytes: ByteArray = TileImageProcessor.cropTile(
            sourceTile.data,
            xOffset, yOffset, realSubTileSize
        )
        return TileData(targetParams, bytes)
    }

    companion object {

        /**
         * Splits a given tile params into its constituent subtiles at a higher zoom level.
         * @param sourceParams The original tile params.
         * @param zoomLevel The zoom level to split the tile into.
         * @return A list of subtile params at the specified zoom level.
         */
        fun getSubtiles(sourceParams: TileParams, zoomLevel: Int): List<TileParams> {
            if (sourceParams.zoom > zoomLevel) {
                // Not supported, throw
                throw Error("Not supported")
            }

            if (sourceParams.zoom == zoomLevel) {
                // return copy
                return listOf(TileParams(sourceParams))
            }

            // Shift binds looser than minus, so dimension is 2^(zoom difference). For example,
            // going from zoom 3 to zoom 5 gives 4×4 = 16 subtiles starting at x*4, y*4.
            val dimension = 1 shl zoomLevel - sourceParams.zoom
            val subTiles: MutableList<TileParams> = ArrayList<TileParams>(dimension * dimension)
            val x = sourceParams.x * dimension
            for (i in x until x + dimension) {
                val y = sourceParams.y * dimension
                for (j in y until y + dimension) {
                    subTiles.add(TileParams(i, j, zoomLevel, sourceParams.timeMoment, sourceParams.api))
                }
            }
            return subTiles
        }
    }
}
