package yo.lib.mp.gl.sound

/**
 * The occasional sounds of life around a landscape, heard now and then rather than all the time:
 * a dog barking somewhere. Brought up to date from the sound context on each [update].
 */
public class EventSoundController(soundContext: SoundContext) {
    private val dogBarks = DogBarkController(soundContext)

    /** Call after the sound context itself has been updated. */
    public fun update() {
        dogBarks.update()
    }
}
