package rs.lib.mp.pixi

import rs.lib.mp.event.Event

/**
 * Carries per-axis scale factors and the pointer count of the gesture that caused it.
 */
class ScaleChangeEvent(
	val sourceEvent: PixiEvent,
	val scaleX: Float,
	private val scaleY: Float,
	val scaleZ: Float,
	val pointerCount: Int
): Event("RsScaleChangeEvent")
