/*
 * Plays a station's ambient, wind, bird and cricket sounds and keeps them in step with the
 * landscape. start() subscribes to the landscape's change event and refreshes once. Changes that
 * touch everything or the weather re-read the sun elevation and always refresh. A moment change
 * that touches only astro refreshes only when the elevation really differs from the cached value.
 * A refresh updates the shared SoundContext before the wind, bird and cricket controllers; setPlay
 * and dispose act on that same context.
 */
package yo.lib.sound.station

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

class StationSoundController (private val context: LandscapeContext, windModel: DynamicWindModel) {
    /**
     * NaN so the first astro comparison always passes: NaN != x is true for every x.
     */
    private var currentSunElevation = Double.NaN
    private var soundContext = SoundContext(context.soundManager, context)
    private var ambientController: StationAmbientSoundController = StationAmbientSoundController(soundContext)
    private var windController = WindSoundController(soundContext, windModel)
    private val birdMultiController = TweetSoundController(soundContext)
    private val cricketController = CricketSoundController(soundContext)

    init {
        // Runs after the property initializers above, so the controllers already hold soundContext
        // when its queue is assigned.
        soundContext.soundQueue = SoundEventQueue()
        windController.enabled = false
    }

    private val onLandscapeContextChange = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            // The cast throws if an event ever carries a delta that is not a LandscapeDelta.
            val landscapeDelta = value.delta as LandscapeDelta
            val momentModelDelta = landscapeDelta.momentDelta
            if (landscapeDelta.all || landscapeDelta.weather) {
                currentSunElevation = context.momentModel.astro.sunMoonState.sun.elevation
                reflectModel()
            }
            else if (momentModelDelta != null) {
                if (momentModelDelta.astro) {
                    val elevation: Double = context.momentModel.astro.sunMoonState.sun.elevation
                    // Skips the refresh when the sun has not moved, e.g. 12.5 before and 12.5 now.
                    if (currentSunElevation != elevation) {
                        currentSunElevation = elevation
                        reflectModel()
                    }
                }
            }
        }
    }

    private fun reflectModel() {
        // The shared context is updated first, then the controllers are updated in turn.
        soundContext.update()
        windController.start()
        birdMultiController.update()
        cricketController.update()
    }

    fun dispose() {
        val onLandscapeContextChange = this.onLandscapeContextChange
        // Unsubscribes first, so no change event can trigger a refresh while the controllers are
        // being torn down.
        context.changeEvent.removeListener(onLandscapeContextChange)
        ambientController.dispose()
        windController.dispose()
        soundContext.release()
    }

    fun setPlay(value: Boolean) {
        soundContext.setPlaying(value)
    }

    fun start() {
        context.changeEvent.addListener(onLandscapeContextChange)
        reflectModel()
    }

}
