package yo.lib.sound.station

import yo.lib.mp.gl.sound.BaseSoundController
import yo.lib.mp.gl.sound.SoundContext

/**
 * The station's own ambient layer: a sound pool of its own, registered with the shared sound
 * context so that it pauses with the other station sounds and is released with them; [dispose]
 * silences it at once when the station's sound controller goes away.
 */
class StationAmbientSoundController(soundContext: SoundContext) : BaseSoundController(soundContext) {
    private var disposed = false

    fun dispose() {
        if (disposed) return
        disposed = true
        pool.setPaused(true)
    }
}
