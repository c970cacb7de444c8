/*
 * Assembles the valley soundscape on a SoundContext that owns a new event queue. It wires up wind,
 * bird, cricket, clock chime and sheep flock controllers. start() subscribes to landscape changes
 * and applies the current state. Qualifying changes then call reflectModel(), which refreshes the
 * context before updating each controller. dispose() unsubscribes and releases the clock, the wind
 * controller and the context.
 */
package yo.lib.sound

import app.chimes.ChimeController
import app.time.SoundEventQueue
import wind.DynamicWindModel
import landscape.LandscapeContext
import landscape.LandscapeDelta
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.gl.sound.TweetSoundController
import yo.lib.mp.gl.sound.CricketSoundController
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController

internal class ValleySoundController(private val landscapeContext: LandscapeContext, windModel: DynamicWindModel) {
    private val soundContext = SoundContext(landscapeContext.soundManager, landscapeContext)
    private val windController: WindSoundController
    private val birdMultiController: TweetSoundController
    private val cricketController: CricketSoundController
    private val clockController: ChimeController
    private val sheepFlockController: SheepFlockSoundController

    private val onLandscapeContextChange = object : ObjectEventListener<DataEvent> {
        override fun onEvent(value: DataEvent) {
            // The event data is cast straight to LandscapeDelta, so any other payload throws
            // ClassCastException.
            val delta: LandscapeDelta = value.data as LandscapeDelta
            // A full or weather change always refreshes the sounds. Otherwise only a moment change
            // with astro set triggers a refresh.
            if (!delta.all && !delta.weather) {
                val momentDelta = delta.momentDelta
                if (momentDelta != null && momentDelta.astro) {
                    reflectModel()
                }
            } else {
                reflectModel()
            }
        }
    }


    init {
        // Must be set before any controller schedules events, because their scheduling throws
        // IllegalStateException when the queue is null.
        soundContext.soundQueue = SoundEventQueue()
        this.windController = WindSoundController(this.soundContext, windModel)
        windController.enabled = false

        birdMultiController = TweetSoundController(this.soundContext)
        cricketController = CricketSoundController(this.soundContext)
        clockController = ChimeController(landscapeContext.soundManager, landscapeContext)
        clockController.setVolume(0.1f)

        sheepFlockController = SheepFlockSoundController(soundContext)
        // Sheep sounds are panned to one side rather than centred.
        sheepFlockController.pan = 0.5f
    }

    private fun reflectModel() {
        // Refreshed first so that every controller below reads current values from the context.
        this.soundContext.update()
        this.windController.start()
        this.birdMultiController.update()
        this.cricketController.update()
        this.sheepFlockController.update()
    }

    fun dispose() {
        landscapeContext.changeEvent.removeListener(onLandscapeContextChange)
        this.clockController.dispose()
        this.windController.dispose()
        // Released last, after the listener is removed, so no late change event reaches a released
        // context.
        this.soundContext.release()
    }

    fun setPlay(isPlaying: Boolean) {
        this.soundContext.setPlaying(isPlaying)
        // The clock is switched separately because it is built on the sound manager and landscape
        // context rather than on soundContext.
        this.clockController.setEnabled(isPlaying)
    }

    fun start() {
        landscapeContext.changeEvent.addListener(onLandscapeContextChange)
        this.reflectModel()
    }
}
