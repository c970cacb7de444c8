package app.ui4

import rs.lib.mp.event.EventDispatcher

/**
 * A horizontal line on the stage, in stage pixels, that controls watch to tell whether they reach
 * past it (a skin below the HUD top ignores its theme, say). -1 means no line; onChange fires
 * with this object whenever the line moves.
 */
class Bounds {
    @JvmField
    val onChange = EventDispatcher()

    /**
     * The same dispatcher as onChange, under the name some callers use.
     */
    val dispatcher: EventDispatcher
        get() = onChange

    var bottom: Int = -1
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch(this)
        }

    /**
     * The line as the anchor that skinned containers compare their bottom edge with.
     */
    var anchorY: Int
        get() = bottom
        set(value) {
            bottom = value
        }
}
