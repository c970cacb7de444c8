/*
 * Plays a landscape's wind, bird and cricket sounds through one shared SoundContext and refreshes
 * them as the landscape changes. After start, update runs on each change event that marks
 * everything or the weather as changed, or that reports a sun elevation different from the last
 * one seen. update refreshes the context first and then each controller. isSoundEnabled only
 * switches the context's playing flag, and dispose unhooks the listener before releasing the
 * sound.
 */
package app.chimes

import app.time.SoundEventQueue
import landscape.LandscapeContext
import landscape.LandscapeDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import wind.DynamicWindModel
import yo.lib.mp.gl.sound.CricketSoundController
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.TweetSoundController
import yo.lib.mp.gl.sound.WindSoundController

/**
 * The ambient sound of a landscape: wind from the landscape's wind model, birds and crickets
 * following the weather and the sun. Nothing plays until start(); sound plays only while
 * [isSoundEnabled].
 */
class LandscapeChimes(private val context: LandscapeContext, windModel: DynamicWindModel) {
    private val soundContext = SoundContext(context.soundManager, context)
    private val windController = WindSoundController(soundContext, windModel)
    private val birdController = TweetSoundController(soundContext)
    private val cricketController = CricketSoundController(soundContext)
    /**
     * NaN differs from every value, so the first astro-only change always runs update.
     */
    private var sunElevation = Double.NaN

    var isSoundEnabled: Boolean = false
        set(value) {
            field = value
            soundContext.setPlaying(value)
        }

    init {
        soundContext.soundQueue = SoundEventQueue()
    }

    private val contextListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            // The cast assumes the context sends only LandscapeDelta; any other delta type throws
            // ClassCastException.
            val delta = value.delta as LandscapeDelta
            if (delta.all || delta.weather) {
                sunElevation = context.momentModel.astro.sunMoonState.sun.elevation
                update()
                return
            }
            // Astro changes matter only when the sun actually moved.
            if (delta.momentDelta?.astro == true) {
                val elevation = context.momentModel.astro.sunMoonState.sun.elevation
                if (elevation != sunElevation) {
                    sunElevation = elevation
                    update()
                }
            }
        }
    }

    private fun update() {
        soundContext.update()
        windController.start()
        birdController.update()
        cricketController.update()
    }

    fun start() {
        context.changeEvent.addListener(contextListener)
        update()
    }

    fun dispose() {
        // Unhooked first so that no change event reaches update while the sound is being torn
        // down.
        context.changeEvent.removeListener(contextListener)
        windController.dispose()
        soundContext.release()
    }
}
