package app.ui4

import rs.lib.mp.event.Event

/**
 * Told through ScrollMotion.onScroll when a scroll starts: a drag by the user, or a move towards a
 * target position. The flag is set for a drag and for a move to a page index, and clear for a move
 * to a bare position.
 */
class DragEvent : Event("drag") {
    var settlesOnPage = false
        private set

    fun setFlag(value: Boolean) {
        settlesOnPage = value
    }
}
