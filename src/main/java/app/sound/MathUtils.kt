/*
 * Holds the assets path that the sound factories prefix and a master volume whose changes go out
 * through an event dispatcher.
 */
package app.sound

import rs.lib.mp.event.EventDispatcher

abstract class MathUtils(val assetsPath: String) {
    var events = EventDispatcher(true)
    @get:JvmName("volumeValue")
    @set:JvmName("assignVolume")
    var volume = 1f
        private set

    /** The change event in the name the sounds listen under. */
    val onChange: EventDispatcher
        get() = events

    fun clear() {
    }

    fun getVolume(): Float {
        return volume
    }

    /**
     * Fires with a null payload, and only on an actual change.
     */
    fun setVolume(volume: Float) {
        if (this.volume == volume) return
        this.volume = volume
        events.fire(null)
    }

    companion object
}
