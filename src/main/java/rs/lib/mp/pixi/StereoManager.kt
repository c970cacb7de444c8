package rs.lib.mp.pixi

/**
 * The camera's stereo (parallax) switch: pages that must see the scene flat, such as the horizon
 * editor, turn it off and back on. A plain stand-in for a renderer feature the first commit lacks:
 * it holds the flag and tells listeners when it changes.
 */
class StereoManager {
    private var enabled = true

    /** Fires with no payload each time the flag changes. */
    val onEnabledChange = rs.lib.mp.event.EventDispatcher()

    fun isEnabled(): Boolean = enabled

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        onEnabledChange.dispatch(null)
    }
}
