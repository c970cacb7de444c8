/*
 * Groups a run of lanterns named lantern<i>, for i from lanternIndex to lanternIndex +
 * lanternCount - 1, so index 3 with count 2 gives lantern3 and lantern4. It caches a sway value
 * from the wind model, clamped to ±8 before conversion, and pushes it to each child lantern on
 * every wind change.
 */
package app.lantern

import animation4.SwayUtil
import landscape2.LandscapePart
import wind.DynamicWindModel
import kotlin.math.abs

class Lanterns(lanternIndex: Int, lanternCount: Int, z: Float, private val windModel: DynamicWindModel) : LandscapePart() {

	fun getLantern(index: Int): Lantern {
		return children[index] as Lantern
	}

	override fun onAttachSetup() {
		lastWind = computeWindSpeed()
		windModel.changed.add(::onWindSpeedChange)
	}

	override fun onDetach() {

		windModel.changed.remove(::onWindSpeedChange)
	}

	var lastWind = 0.0f
		private set

	private fun computeWindSpeed(): Float {
		var wind = windModel.getValue()
		if (abs(wind) > 8) {
			wind = if (wind > 0) 8f else -8f
		}
		return SwayUtil.computeSway(wind, 3f)
	}

	private fun onWindSpeedChange(value: Any?) {
		lastWind = computeWindSpeed()
		for (i in 0 until children.size) {
			(children[i] as? Lantern)?.refreshSway()
		}
	}

	init {
		pseudoZ = z
		for (i in lanternIndex until lanternCount + lanternIndex) {
			addChild(Lantern(z, "lantern${i}"))
		}
	}
}
