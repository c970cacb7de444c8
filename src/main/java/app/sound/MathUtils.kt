package app.sound

import rs.lib.mp.event.EventDispatcher

abstract class MathUtils(val assetsPath: String) {
    var events = EventDispatcher(true)
    private var volume = 1f

    fun clear() {
    }

    fun getVolume(): Float {
        return volume
    }

    /**
     * Listeners get a null-payload event only when the volume actually changes.
     */
    fun setVolume(volume: Float) {
        if (this.volume == volume) return
        this.volume = volume
        events.fire(null)
    }

    companion object
}
