package rs.lib.mp.pixi

import rs.lib.mp.event.Event

/**
 * Scroll event.
 *
 */
class ScrollEvent(
	val sourceEvent: PixiEvent,
	val motionEvent: PixiEvent,
	val scrollX: Float,
	val scrollY: Float,
	val deltaMode: Int
): Event("RsScrollEvent")
