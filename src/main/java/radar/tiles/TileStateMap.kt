/*
 * Holds a TileLoadState per tile, keyed by coordinate, time moment and layer id, and refuses
 * transitions out of loaded states. Tiles never set read as DEFAULT.
 */
package radar.tiles

import app.core.DebugFlags
import app.telemetry.CrashReporting

class TileStateMap {
    private val states = HashMap<String, TileLoadState>()

    /**
     * The time part is TimeMoment.toString, its label plus the now flag, so one instant with a
     * different now flag gives a different key.
     */
    private fun keyOf(tileParams: TileParams) =
        "${tileParams.x}, ${tileParams.y}, ${tileParams.zoom}, ${tileParams.timeMoment}, ${tileParams.api.layerId}"

    fun getState(tileParams: TileParams): TileLoadState {
        return states[keyOf(tileParams)] ?: TileLoadState.DEFAULT
    }

    fun setState(tileParams: TileParams, state: TileLoadState) {
        val key = keyOf(tileParams)
        val prevState = states[key] ?: TileLoadState.DEFAULT
        // Identity comparison makes setting the current state again a no-op.
        if (prevState === state) return
        // LOADED_HIGH_RES may not move to LOADING, LOADED_LOW_RES, DEFAULT or ERROR, and
        // LOADED_LOW_RES may not move to DEFAULT or ERROR; LOADED_LOW_RES to LOADING or
        // LOADED_HIGH_RES is allowed.
        val invalidChange = when {
            prevState === TileLoadState.LOADED_HIGH_RES && state === TileLoadState.LOADING -> true
            prevState === TileLoadState.LOADED_HIGH_RES && state === TileLoadState.LOADED_LOW_RES -> true
            prevState === TileLoadState.LOADED_HIGH_RES && state === TileLoadState.DEFAULT -> true
            prevState === TileLoadState.LOADED_LOW_RES && state === TileLoadState.DEFAULT -> true
            prevState === TileLoadState.LOADED_LOW_RES && state === TileLoadState.ERROR -> true
            prevState === TileLoadState.LOADED_HIGH_RES && state === TileLoadState.ERROR -> true
            else -> false
        }
        // In debug builds a refused change throws; otherwise it is reported and the stored state
        // is kept.
        if (invalidChange) {
            val stateError = IllegalStateException("Invalid state change $prevState -> $state")
            if (DebugFlags.debug) {
                throw stateError
            }
            CrashReporting.instance.report(stateError)
            return
        }
        states[key] = state
    }
}
