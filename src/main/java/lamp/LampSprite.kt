/*
 * Attaches a LampFlicker to this landscape part's container and feeds it the light colour
 * transform, the night flag and the play state. Settings given before attach are stored and
 * applied in onAttachSetup; after attach, setIntensity and setStyle forward straight to the
 * effect. The -1 and NaN overrides mean the effect keeps its own defaults.
 */
package lamp

import color.ColorTransform
import landscape.LandscapeDelta
import landscape.LandscapeContext
import landscape2.LandscapePart

class LampSprite(id: String) : LandscapePart(id) {
    private var effect: LampFlicker? = null
    private val colorTransform: FloatArray = ColorTransform.create()
    var periodOverride = -1
    var thresholdOverride = Float.NaN
    var speedOverride = Float.NaN
    private var brightness = 1f
    private var intensity = 1f
    private var style = 1

    init {
        // Default depth, used for the light colour transform lookup.
        pseudoZ = 1000f
    }

    override fun setPseudoZ(value: Float) {
            super.setPseudoZ(value)
            updateColorTransform()

        }

    private fun updateColorTransform() {
        val effect = effect ?: return
        // Looks up the colour transform for the current pseudoZ; the dark-weather flag becomes
        // emphasized, so bulbs show only at night while garlands are visible.
        context2.findColorTransform(colorTransform, pseudoZ, "light")
        val isNight = context2.weather.isDark
        effect.setColorTransform(colorTransform, isNight)
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.light) {
            updateColorTransform()
        }
    }


    override fun onVisibleChanged(value: Boolean) {
        effect?.setActive(value)
    }

    /**
     * While an effect exists the stored intensity is not updated, so a later attach applies the
     * older stored value.
     */
    fun setIntensity(value: Float) {
        val effect = effect
        if (effect != null) {
            effect.intensity = value
            return
        }
        intensity = value
    }

    fun setStyle(value: Int) {
        val effect = effect
        if (effect != null) {
            effect.setStyle(value)
            return
        }
        style = value
    }


    /**
     * No effect is created without a dob. The source is set before updateColorTransform, since the
     * effect's refresh needs it.
     */
    override fun onAttachSetup() {
        if (dob == null) return
        val effect = LampFlicker(container, context2.renderer.ticker)
        effect.setSource(context2.particles)
        effect.setActive(isPlaying())
        effect.setBrightness(brightness)
        effect.intensity = intensity
        effect.setStyle(style)
        if (periodOverride != -1) {
            effect.period = periodOverride.toFloat()
        }
        if (!thresholdOverride.isNaN()) {
            effect.threshold = thresholdOverride
        }
        if (!speedOverride.isNaN()) {
            effect.speed = speedOverride
        }

        this.effect = effect
        updateColorTransform()
    }

    /**
     * Unsubscribes the effect; clearing the field stops later colour updates until the next
     * attach.
     */
    override fun onDetach() {
        effect?.dispose()
        effect = null
    }
}
