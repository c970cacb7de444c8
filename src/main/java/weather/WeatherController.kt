package weather

import landscape.LandscapeContext
import landscape.LandscapeDelta
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.gl.sound.AmbientSoundController
import yo.lib.mp.gl.sound.SoundContext

/**
 * A landscape part's weather sounds: the sound context follows the landscape's weather and sun,
 * and plays only while [isPlay] is set.
 */
class WeatherController(private val landscapeContext: LandscapeContext) {
    private val soundContext = SoundContext(landscapeContext.soundManager, landscapeContext)
    private val ambient = AmbientSoundController(soundContext)
    private var disposed = false

    private val listener = object : ObjectEventListener<Any> {
        override fun onEvent(value: Any) {
            val delta = (value as? DataEvent)?.data as? LandscapeDelta ?: return
            if (delta.all || delta.weather || delta.momentDelta?.astro == true) update()
        }
    }

    var isPlay: Boolean = false
        set(value) {
            if (field == value || disposed) return
            field = value
            soundContext.setPlaying(value)
        }

    init {
        landscapeContext.changeEvent.addListener(listener)
        update()
    }

    private fun update() {
        soundContext.update()
        ambient.update()
    }

    /** Brings the sounds up to the scene as it is now, without waiting for a change event. */
    fun invalidate() {
        if (disposed) return
        update()
    }

    /** A second call does nothing. */
    fun dispose() {
        if (disposed) return
        disposed = true
        landscapeContext.changeEvent.removeListener(listener)
        soundContext.release()
    }
}
