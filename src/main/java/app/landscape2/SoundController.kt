/*
 * Keeps ambient landscape sound in step with landscape changes. start subscribes to the context's
 * change event and runs a first update. Any change that touches everything, the weather, or astro
 * moment data then refreshes both the sound context and the ambient controller. dispose
 * unsubscribes and releases the sound context, so it pairs with start.
 */
package app.landscape2

import landscape.LandscapeContext
import landscape.LandscapeDelta
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.AmbientSoundController

internal class SoundController(private val landscapeContext: LandscapeContext) {
    private var soundManager: SoundContext = SoundContext(landscapeContext.soundManager, landscapeContext)
    private val soundUpdater: AmbientSoundController = AmbientSoundController(soundManager)
    private val listener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(o: Any) {
            this.onChange(o as DataEvent)
        }

        private fun onChange(value: DataEvent) {
            val delta = value.data as LandscapeDelta
            // A full or weather change refreshes sound at once. Otherwise only an astro moment
            // change does, and any other delta leaves sound untouched.
            if (delta.all || delta.weather) {
                updateSounds()
                return
            }
            val momentDelta = delta.momentDelta
            if (momentDelta != null && momentDelta.astro) {
                updateSounds()
            }
        }
    }

    private fun updateSounds() {
        // The sound context is updated before the ambient controller, which was built on top of
        // it.
        this.soundManager.update()
        this.soundUpdater.update()
    }

    fun dispose() {
        this.landscapeContext.changeEvent.removeListener(this.listener)
        this.soundManager.release()
    }

    fun setPlaying(playing: Boolean) {
        this.soundManager.setPlaying(playing)
    }

    fun start() {
        this.landscapeContext.changeEvent.addListener(this.listener)
        this.updateSounds()
    }
}
