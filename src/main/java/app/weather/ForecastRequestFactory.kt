package app.weather

import app.radar.foreca.ForecaTileLoader
import app.state2.TileLoadResult
import app.time.TimeUtils
import radar.tiles.TileParams
import tiles2.TileImageProcessor

/**
 * Makes the requests that fetch radar tiles from Foreca; with applyTransparencyToTiles each
 * fetched tile is re-encoded as a PNG with its alpha kept.
 */
class ForecastRequestFactory(
    private val loader: ForecaTileLoader,
    private val applyTransparencyToTiles: Boolean
) {
    fun createRequest(params: TileParams): TileLoadResult {
        return object : TileLoadResult(params) {
            override fun load() {
                val time = TimeUtils.formatGmt(params.timeMoment.timeMillis)
                var data = loader.fetchTile(params.x, params.y, params.zoom, params.api.layerId, time)
                if (data != null && applyTransparencyToTiles) {
                    data = TileImageProcessor.applyAlphaPng(data)
                }
                value = data
                isReady = data != null
            }
        }
    }
}
