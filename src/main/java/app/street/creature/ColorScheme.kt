/*
 * Gives a street creature a one-shot vertical bounce and a positional sound. startBounce records
 * worldY, and each tick then lifts the creature along a triangle over duration after startDelay,
 * restoring worldY at the end. playSound picks a random name from sounds and scales its volume and
 * pan by depth and screen position.
 */
package app.street.creature

import app.random.RandomUtils
import app.street.StreetLife
import app.walk.Creature
import kotlin.math.abs

abstract class ColorScheme(streetCreatureContext: CreatureContext) : Creature(streetCreatureContext) {
    private val streetContext: CreatureContext = streetCreatureContext
    private var bouncing = false
    private var elapsed = 0f
    private var baseY = 0f
    private var amplitude = 40f
    private var duration = 250f
    private var startDelay = 0f
    @JvmField
    var volume: Float = 1f
    @JvmField
    var sounds: Array<String>? = null

    val streetLife: StreetLife
        get() = streetContext.streetLife

    fun startBounce() {
        // A repeat call during a bounce is ignored, so baseY keeps the original height.
        if (bouncing) {
            return
        }
        baseY = this.worldY
        bouncing = true
        elapsed = 0f
    }

    protected fun playSound() {
        val ss = this.landscapeView.context.getSoundHandle()
        val sounds = this.sounds
        if (ss != null && sounds != null) {
            val name = "core/" + RandomUtils.randomElement(sounds)
            var volume = volume
            if (!this.streetLife.sceneScale.isNaN()) {
                // Volume falls with the square of worldZ relative to sceneScale. For example,
                // sceneScale 1 and worldZ 2 give a quarter of the volume.
                volume *= this.streetLife.sceneScale * this.streetLife.sceneScale / (this.worldZ * this.worldZ)
            }
            // Maps screenX from 0..viewWidth to a pan of -1..1. Both volume and pan are clamped
            // before startSound.
            val pan: Float = 2.0f * (this.screenX / landscapeView.landscape.viewWidth) - 1.0f
            ss.startSound(
                name,
                1.0f.coerceAtMost(0.0f.coerceAtLeast(volume)),
                1.0f.coerceAtMost((-1.0f).coerceAtLeast(pan)),
            )
        }
    }

    fun setAmplitude(amplitude: Float) {
        this.amplitude = amplitude
    }

    fun setDuration(duration: Float) {
        this.duration = duration
    }

    fun setStartDelay(startDelay: Float) {
        this.startDelay = startDelay
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        if (this.isDisposed) {
            return
        }
        if (bouncing) {
            elapsed += dt.toFloat()
            val localTime = elapsed - startDelay
            if (localTime >= 0) {
                // With duration 250 and localTime 125, rel is 0.5 and the notch peaks at 1, which
                // lifts the creature by the full amplitude.
                val rel = localTime / duration
                if (rel > 1) {
                    elapsed = 0f
                    bouncing = false
                    this.worldY = baseY
                    return
                }
                // Triangular profile: 0 at start and end, 1 in the middle
                val notch = 2.0f * (0.5f - abs(rel - 0.5f))
                this.worldY = (baseY + amplitude * notch)
            }
        }
    }
}
