package rs.lib.mp.pixi

import rs.lib.mp.event.Event

/**
 * Carries the focus point, the scale step and the phase (0 change, 1 begin, 2 end) of a pinch.
 */
class ScaleChangeEvent(
	val sourceEvent: PixiEvent,
	val x: Float,
	val y: Float,
	val scale: Float,
	val action: Int
): Event("RsScaleChangeEvent")
