package rs.lib.mp.pixi

/**
 * The camera's stereo (parallax) switch: pages that must see the scene flat, such as the horizon
 * editor, turn it off and back on. A plain stand-in for a renderer feature the first commit lacks:
 * it holds the flag.
 */
class StereoManager {
    private var enabled = true

    fun setEnabled(value: Boolean) {
        enabled = value
    }
}
