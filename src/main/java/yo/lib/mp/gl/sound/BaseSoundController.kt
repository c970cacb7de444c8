package yo.lib.mp.gl.sound

import app.sound.SoundManager
import app.sound.SoundPoolFactory

/**
 * Base class for landscape sound controllers.
 *
 * Creates a pool for the controller and registers it in the sound context.
 */
public abstract class BaseSoundController(protected var soundContext: SoundContext) {

    public var pool: SoundManager = SoundPoolFactory.createPool(soundContext.soundManager)

    init {
        // Registering the pool lets SoundContext pause and dispose it together with the others.
        soundContext.addPool(pool)
    }

}
