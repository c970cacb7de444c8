package yo.lib.mp.gl.sound

import app.time.SoundEventQueue

/**
 * The ambient sounds of an open landscape, birds by day and crickets by warm nights, brought up
 * to date from the sound context's weather and sun on each [update].
 */
public class AmbientSoundController(private val soundContext: SoundContext) {
    private val tweets: TweetSoundController
    private val crickets: CricketSoundController

    init {
        // The controllers queue their sounds, so the queue must exist before they are built.
        if (soundContext.soundQueue == null) {
            soundContext.soundQueue = SoundEventQueue()
        }
        tweets = TweetSoundController(soundContext)
        crickets = CricketSoundController(soundContext)
    }

    /** Call after the sound context itself has been updated. */
    public fun update() {
        tweets.update()
        crickets.update()
    }
}
