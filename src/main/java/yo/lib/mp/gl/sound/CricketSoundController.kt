/*
 * Drives one crickets loop. The loop is created muted and registered as a player in the sound
 * context, so the context's pause and release calls cover it. Each update() reads the context's
 * weather and sun state and either turns looping off or sets looping and volume.
 */
package yo.lib.mp.gl.sound

import app.sound.AbstractSound

public class CricketSoundController(soundContext: SoundContext) : BaseSoundController(soundContext) {
    private val cricketsLoop: AbstractSound

    init {
        val a = AbstractSound.create(soundContext.soundManager, "core/crickets_loop_1")
        a.setMuted(true)
        cricketsLoop = a
        soundContext.addPlayer(cricketsLoop)
    }

    public fun update() {
        // update() throws until the context has a weather value.
        val weather = soundContext.weather ?: throw IllegalStateException("Required value was null.")
        var volume: Float
        val t = soundContext.temperature
        // Crickets need all of these: not winter, the sun not rising, no rain or hail, a sky that
        // is not overcast, and a temperature that is unknown or above 5.
        volume = if (!soundContext.isWinter() && !soundContext.sunRising && soundContext.precipitationIntensity == null && !weather.sky.isOvercast() && (t.isNaN() || t > 5)) {
            VolumeCurve.mapToVolume(soundContext.sunAltitude)
        } else {
            Float.NaN
        }
        val a = cricketsLoop
        if (volume.isNaN()) {
            // With no volume, looping is turned off and the last volume stays as it was.
            a.setLooping(false)
        } else {
            // For example, a curve value of 0.5 gives 0.04.
            val vol = 0.08f * volume
            a.setLooping(true)
            a.setVolume(vol)
        }
    }
}
