/*
 * Holds depth parameters for a landscape view. Each field starts at its default, and readJson sets
 * every field, so any key missing from the JSON goes back to its default instead of keeping an
 * earlier value.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtils

class DepthInfo {
	/**
	 * Setters are private, so readJson is the only way to change a value after construction.
	 */
	var horizonMeters = HORIZON_METERS
		private set
	var nearMeters = NEAR_METERS
		private set
	var farMeters = FAR_METERS
		private set
	var horizonStartDepth = HORIZON_START_DEPTH
		private set
	var horizonGraphShiftX = HORIZON_GRAPH_SHIFT_X
		private set

	fun readJson(json: JsonElement) {
		nearMeters = JsonUtils.getFloatOrDefault(json, "nearMeters", NEAR_METERS)
		farMeters = JsonUtils.getFloatOrDefault(json, "farMeters", FAR_METERS)
		horizonMeters = JsonUtils.getFloatOrDefault(json, "horizonMeters", HORIZON_METERS)
		horizonStartDepth = JsonUtils.getFloatOrDefault(json, "horizonStartDepth", HORIZON_START_DEPTH)
		horizonGraphShiftX = JsonUtils.getFloatOrDefault(json, "horizonGraphShiftX", HORIZON_GRAPH_SHIFT_X)
	}

	companion object {
		private const val HORIZON_METERS = 0.0f

		/**
		 * At this distance we place our visible near.
		 */
		private const val NEAR_METERS = 300.0f

		/**
		 * At this distance we place our visible far.
		 */
		private const val FAR_METERS = 1500.0f
		private const val HORIZON_START_DEPTH = 1.0f
		private const val HORIZON_GRAPH_SHIFT_X = 5000.0f
	}
}
