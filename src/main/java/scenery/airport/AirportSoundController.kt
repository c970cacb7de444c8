/*
 * Plays a looping airport ambient sound through a SoundContext that has its own event queue. The
 * volume is re-applied whenever the landscape context reports a full, weather or astro change.
 * Callers create the controller, set the play state, call start to subscribe and call dispose to
 * release the player and unsubscribe.
 */
package scenery.airport

import app.sound.AbstractSound
import app.time.SoundEventQueue
import landscape.LandscapeContext
import landscape.LandscapeDelta
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.gl.sound.SoundContext

internal class AirportSoundController(private val context: LandscapeContext) {
    private val soundPlayer = SoundContext(context.soundManager, context).apply {
        soundQueue = SoundEventQueue()
    }
    private val ambientSound = AbstractSound.create(context.soundManager, "airport/airport_ambient_loop").apply {
        setLooping(true)
    }
    /**
     * Casts each event to a DataEvent carrying a LandscapeDelta; any other payload throws
     * ClassCastException.
     */
    private val listener = ObjectEventListener<Any?> { event ->
        val eventData = event as DataEvent
        val delta = eventData.data as LandscapeDelta
        val momentDelta = delta.momentDelta
        if (delta.all || delta.weather || momentDelta?.astro != null) {
            applyVolume()
        }
    }

    init {
        soundPlayer.addPlayer(ambientSound)
    }

    fun start() {
        context.changeEvent.add(listener)
        applyVolume()
    }

    fun dispose() {
        soundPlayer.release()
        context.changeEvent.remove(listener)
    }

    fun setPlaying(play: Boolean) {
        soundPlayer.setPlaying(play)
    }

    private fun applyVolume() {
        val volume = 1f
        val hasVolume = !volume.isNaN()
        ambientSound.isEnabled = hasVolume
        if (hasVolume) {
            ambientSound.setVolume(volume)
        }
        // Volume is always 1 here, so the sound stays enabled; the queue is set in the
        // constructor, so checkNotNull passes.
        val queue = checkNotNull(soundPlayer.soundQueue)
        queue.refresh()
    }
}
