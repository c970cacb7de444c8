/*
 * Maps a TileData's status to a TileLoadState, checking loaded first (split by params.isHighRes),
 * then error, then loading, else DEFAULT; Java callers see it as TileStates.
 */
@file:JvmName("TileStates")

package radar.tiles

import app.tilecache.TileData

fun TileData.stateOf(): TileLoadState {
    return when {
        isLoaded() && params.isHighRes -> {
            TileLoadState.LOADED_HIGH_RES
        }
        isLoaded() && !params.isHighRes -> {
            TileLoadState.LOADED_LOW_RES
        }
        isError() -> {
            TileLoadState.ERROR
        }
        isLoading() -> {
            TileLoadState.LOADING
        }
        else -> {
            TileLoadState.DEFAULT
        }
    }
}
