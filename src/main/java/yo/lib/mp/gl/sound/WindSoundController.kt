/*
 * Drives a looping wind sound whose volume follows a DynamicWindModel. The loop is registered in
 * the sound context, so setPlaying mutes it and release disposes it. Each change event from the
 * model recomputes the volume. start() sets the factor to 1, applies the volume and starts the
 * loop. dispose() unsubscribes from the model.
 */
package yo.lib.mp.gl.sound

import app.core.Log2
import app.sound.LoopingSound
import app.sound.SoundManager
import math.MathUtil
import kotlin.math.abs
import rs.lib.mp.event.ObjectEventListener
import wind.DynamicWindModel

public class WindSoundController(soundContext: SoundContext, private val windModel: DynamicWindModel) {
    private var soundName: String? = null
    private val loop: LoopingSound = SoundManager.create(soundContext.soundManager, "core/wind_loop.ogg")
    /**
     * The factor stays 0 until start(), so earlier change events set the volume to 0.
     */
    private var volumeFactor: Float = 0f
    private val windListener = ObjectEventListener<Any?> {
        updateVolume()
    }
    public var enabled: Boolean = true

    init {
        soundContext.addLoop(loop)
        windModel.changed.add(windListener)
    }

    private fun updateVolume() {
        val k = volumeFactor
        if (k.isNaN()) {
            Log2.logInfo("WindSoundController.updateVolume() skipped because volumeFactor is NaN")
            return
        }
        val value = windModel.getValue()
        // The squared wind value maps from 4–400 onto 0.08–1. For example, a value of 10 gives
        // 100, which maps to about 0.30.
        var volume = MathUtil.mapRange(abs(value * value), 4f, 400f, 0.08f, 1f)
        volume *= k

        // make sure in range
        volume = if (volume > 1) 1f else if (volume < 0) 0f else volume
        loop.volume = volume
    }

    public fun dispose() {
        windModel.changed.remove(windListener)
        loop.dispose()
    }

    public fun setSound(name: String) {
        loop.loadedName = name
        soundName = name
    }

    public fun start() {
        volumeFactor = 1f
        updateVolume()
        loop.start()
    }

}
