/*
 * Stores the sound context given at construction in a private field.
 */
package app.landmark

import yo.lib.mp.gl.sound.SoundContext

class SoundEffects(soundContext: SoundContext) {
    private val soundContext: SoundContext
    init {
        this.soundContext = soundContext
    }

    fun update() {
    }
}
