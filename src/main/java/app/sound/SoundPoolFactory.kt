/*
 * Picks the concrete types: StreamSound for single sounds and NativeSoundManager for pools.
 */
package app.sound

import f5.NativeSoundManager
import f5.StreamSound

object SoundPoolFactory {
    fun createSound(manager: MathUtils, path: String): AbstractSound {
        return StreamSound(manager, path)
    }

    fun createPool(manager: MathUtils): SoundManager {
        return NativeSoundManager(manager)
    }
}
