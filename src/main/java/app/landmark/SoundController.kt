/*
 * Plays the landscape's ambient and wind sounds through one sound context bound to the landscape's
 * sound manager. start subscribes to landscape change events and runs a first update. Later
 * updates run only on full or weather changes, or when an astro change moves the sun elevation.
 * dispose unsubscribes the same listener before releasing the sound objects.
 */
package app.landmark

import app.time.SoundEventQueue
import landscape.LandscapeContext
import landscape.LandscapeDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import wind.DynamicWindModel
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController

class SoundController(private val context: LandscapeContext, windModel: DynamicWindModel) {
    private val sound = SoundContext(context.soundManager, context)
    private val ambientSounds = SoundEffects(sound)
    private val windSound = WindSoundController(sound, windModel)

    private val listener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(e: Any) {
            onDelta(e as DeltaEvent)
        }

        private fun onDelta(value: DeltaEvent) {
            val delta = value.delta as LandscapeDelta
            // A full or weather change always refreshes, and it records the current elevation so
            // that later astro deltas compare against it.
            if (delta.all || delta.weather) {
                sunAngle = context.momentModel.astro.sunMoonState.sunPosition.elevation
                updateSounds()
                return
            }
            val m = delta.momentDelta
            if (m != null && m.astro) {
                val b = context.momentModel.astro.sunMoonState.sunPosition.elevation
                if (sunAngle != b) {
                    sunAngle = b
                    updateSounds()
                }
            }
        }
    }
    /**
     * Starts as NaN, so the first astro comparison never finds it equal and always triggers an
     * update.
     */
    private var sunAngle = Double.NaN

    init {
        sound.soundQueue = SoundEventQueue()
        windSound.enabled = false
    }

    private fun updateSounds() {
        sound.update()
        windSound.start()
    }

    fun dispose() {
        context.changeEvent.remove(listener)
        ambientSounds.update()
        windSound.dispose()
        sound.release()
    }

    fun setPlay(value: Boolean) {
        sound.setPlaying(value)
    }

    /**
     * Call after construction; dispose removes this same listener instance.
     */
    fun start() {
        context.changeEvent.add(listener)
        updateSounds()
    }
}
