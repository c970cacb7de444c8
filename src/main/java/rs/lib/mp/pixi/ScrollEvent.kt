package rs.lib.mp.pixi

import rs.lib.mp.event.Event

/**
 * Scroll event.
 *
 */
class ScrollEvent(
	val sourceEvent: PixiEvent,
	val pointersMotion: PixiEvent,
	val dx: Float,
	val dy: Float,
	val action: Int
): Event("RsScrollEvent")
