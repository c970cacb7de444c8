/*
 * Builds one shared SoundContext from the landscape's sound manager and hangs the wind, tweet, dog
 * bark, farm animal and cricket controllers off it, plus one looping sound. The loop and the wind
 * sound are both chosen from the landscape's surface type. start subscribes to landscape change
 * events and refreshes every controller once. After that, a full delta, a weather delta or a
 * moment delta with its astro flag set runs the same refresh. dispose unsubscribes, then releases
 * the wind controller, the context and the loop, and setPlaying passes straight to the shared
 * context.
 */
package app.ambience

import app.landscape.parts.SurfaceType
import app.sound.LoopingSound
import app.sound.SoundManager
import app.time.SoundEventQueue
import landscape.LandscapeContext
import landscape.LandscapeDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import wind.DynamicWindModel
import yo.lib.mp.gl.sound.CricketSoundController
import yo.lib.mp.gl.sound.DogBarkController
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.TweetSoundController
import yo.lib.mp.gl.sound.WindSoundController

class AmbientSoundController(private val context: LandscapeContext, windModel: DynamicWindModel) {
    
    private val soundContext: SoundContext
    private val loopSound: LoopingSound
    private val windSound: WindSoundController
    private val tweetSound: TweetSoundController
    
    val dogBarkSound: DogBarkController
    private val animalSound: AnimalSounds
    private val cricketSound: CricketSoundController
    
    private val landscapeListener: ObjectEventListener<DeltaEvent>
    
    init {
        // Construction fails with IllegalStateException when the landscape has no sound manager.
        val soundManager = context.soundManager ?: throw IllegalStateException("Required value was null.")
        this.soundContext = SoundContext(
            soundManager,
            context
        )
        this.windSound = WindSoundController(
            this.soundContext,
            windModel
        )
        // The queue is set before the other controllers are built, because AnimalSounds reaches it
        // through requireSoundQueue whenever it schedules a call.
        this.soundContext.soundQueue =
            SoundEventQueue()
        this.tweetSound =
            TweetSoundController(
                this.soundContext
            )
        this.dogBarkSound =
            DogBarkController(this.soundContext)
        this.animalSound =
            AnimalSounds(this.soundContext)
        this.cricketSound =
            CricketSoundController(
                this.soundContext
            )
        this.loopSound =
            SoundManager.create(soundManager, "core/naked_loop.ogg")
        // The loop and the wind sound both follow the surface's name.
        this.loopSound.loadedName = SurfaceType.getSurfaceType(context)
        this.soundContext.addLoop(this.loopSound)
        this.windSound.setSound(SurfaceType.getSurfaceType(context))
        this.landscapeListener =
            object : ObjectEventListener<DeltaEvent> {
                override fun onEvent(value: DeltaEvent) {
                    val delta: LandscapeDelta = value.delta as LandscapeDelta
                    // A full or weather change refreshes and stops here; otherwise only a moment
                    // change flagged astro refreshes, and all other changes are ignored.
                    if (delta.all || delta.weather) {
                        updateSounds()
                        return
                    }
                    delta.momentDelta?.takeIf { it.astro }?.apply { updateSounds() }
                }
            }
    }
    
    /**
     * The context is updated before the controllers; AnimalSounds reads sunAltitude from the
     * context in its own update.
     */
    private fun updateSounds() {
        this.soundContext.update()
        this.windSound.start()
        this.tweetSound.update()
        this.dogBarkSound.update()
        this.animalSound.update()
        this.cricketSound.update()
    }
    
    fun dispose() {
        // The listener is removed first, so no later landscape event can run updateSounds on
        // released sounds.
        context.changeEvent.removeEventListener(this.landscapeListener)
        this.windSound.dispose()
        this.soundContext.release()
        this.loopSound.dispose()
    }
    
    fun setPlaying(playing: Boolean) {
        soundContext.setPlaying(playing)
    }
    
    /**
     * Until this runs, no controller has had its update and changes aren't heard; pair each call
     * with dispose.
     */
    fun start() {
        context.changeEvent.addEventListener(this.landscapeListener)
        updateSounds()
    }
}
