/*
 * Base for tile load results, pairing TileParams with the state held by StateHolder.
 */
package app.state2

import radar.tiles.TileParams

abstract class TileLoadResult(val tileParams: TileParams): StateHolder() {

    override fun toString(): String {
        // hasData is false when value is null or an empty array.
        val data = value as ByteArray?
        val hasData = data?.isNotEmpty() ?: false

        return "$tileParams, success=${isReady}, hasData=$hasData"
    }
}
