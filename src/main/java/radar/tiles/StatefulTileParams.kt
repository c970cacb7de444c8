/*
 * Wraps a copy of a tile's coordinate, time moment and layer together with a TileState, which
 * defaults to STATE_DEFAULT.
 */
package radar.tiles

import app.tilecache.TileState

class StatefulTileParams(tileParams: TileParams, val state: TileState = TileState.STATE_DEFAULT) : TileParams(tileParams.baseTileParams, tileParams.timeMoment, tileParams.api) {
    override fun toString(): String =  "x=$x, y=$y, state=$state, period=${timeMoment.label}"
}
