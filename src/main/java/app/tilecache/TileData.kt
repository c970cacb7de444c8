/*
 * Holds one tile's parameters, its load state and its raw bytes; the two-argument constructor
 * marks the tile as loaded, and each predicate compares `state` against one `TileState` value.
 */
package app.tilecache

import radar.tiles.TileParams

class TileData(var params: TileParams, var state: TileState, var data: ByteArray) {
	companion object {
		var size: Int = 256
	}

	constructor(tileParams: TileParams, data: ByteArray) : this(tileParams, TileState.STATE_LOADED, data)

    var createTime: Long = 0
    var accessTime: Long = 0

	fun isLoading(): Boolean = state == TileState.STATE_LOADING

	fun isLoaded(): Boolean = state == TileState.STATE_LOADED

	fun isError(): Boolean = state == TileState.STATE_ERROR

	override fun toString(): String {
		val dataLen = data.size
		return "param=" + params + ",state=" + state + ",size=" + dataLen
	}
}
