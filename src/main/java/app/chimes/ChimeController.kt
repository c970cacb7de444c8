package app.chimes

import app.sound.MathUtils
import app.sound.SoundManager
import app.sound.SoundPoolFactory
import landscape.LandscapeContext

/**
 * The chime of a landscape's clock: a cuckoo call, played when asked (a tap on the clock), on a
 * sound pool of its own. Nothing sounds while the chime is disabled (the landscape is not playing
 * or not shown) or while the landscape is hidden.
 */
class ChimeController(soundManager: MathUtils, private val context: LandscapeContext) {
    private val pool: SoundManager = SoundPoolFactory.createPool(soundManager)
    private var enabled = false
    private var volume = 1f

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        // A disabled chime also pauses what is still sounding.
        pool.setPaused(!value)
    }

    /** The volume of the next chimes, 0..1. */
    fun setVolume(value: Float) {
        volume = value.coerceIn(0f, 1f)
    }

    fun playCuckooChime() {
        if (!enabled || pool.isDisposed || !context.isVisible()) return
        pool.startSound(CUCKOO_SOUND, volume, 0f)
    }

    fun dispose() {
        pool.dispose()
    }

    companion object {
        private const val CUCKOO_SOUND = "core/cuckoo"
    }
}
