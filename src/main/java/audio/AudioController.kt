package audio

import rs.lib.mp.event.EventDispatcher

/**
 * Whether the live wallpaper's sound plays: the wallpaper makes it active only while it is dynamic,
 * and the sound follows the device's tilt only while parallax is on. onChange fires when either
 * switch changes.
 */
class AudioController {
    val onChange = EventDispatcher()
    private var active = false
    private var parallax = false

    fun isActive(): Boolean = active

    fun isParallaxEnabled(): Boolean = parallax

    /** True when sound plays and pans with the device's tilt. */
    val isTiltPanning: Boolean
        get() = active && parallax

    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        onChange.dispatch(this)
    }

    fun setParallaxEnabled(value: Boolean) {
        if (parallax == value) return
        parallax = value
        onChange.dispatch(this)
    }
}
