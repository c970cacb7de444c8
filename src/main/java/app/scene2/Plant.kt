/*
 * Tints a plant's display objects from the landscape lighting and, while a set of day and
 * visibility conditions hold, swaps its body for a PumpkinActor. onAttachSetup finds the body and
 * the optional pot and snow children, then runs both updates. After that, onUpdate rechecks the
 * snow conditions on day changes and the tint on light changes. snowActive records whether the
 * effect is attached, so the effect is added or removed only when the conditions change, and
 * onDetach takes it away.
 */
package app.scene2

import app.actor.PumpkinActor
import color.ColorTransform
import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import random.RandomSource

class Plant(name: String): LandscapePart(name) {
    private var snowLayer: DisplayObject? = null
    private lateinit var body: DisplayObject
    private var pot: DisplayObject? = null

    /**
     * Buffer that context.updateColorTransform refills on each light update; the body and the pot
     * share the same values.
     */
    private val colorTransform: FloatArray = ColorTransform.create()
    /**
     * Allows the snow effect; it is only shown on plants that have a `pot`.
     */
    var snowing = false

    /**
     * True exactly while snowEffect is attached and body is hidden, because only
     * updateSnowVisibility flips it, and it does so together with the add or remove call.
     */
    private var snowActive = false

    private var snowEffect: PumpkinActor? = null

    private fun updateColors() {
        // The same 225 is passed to the effect's setDistanceMeters, so the plant and the effect
        // are tinted for one distance.
        val height = 225f
        context.updateColorTransform(colorTransform, height)
        body.setColorTransform(colorTransform)
        pot?.let {
            it.setColorTransform(colorTransform)
        }
        snowLayer?.let {
            applyTint(it, height, "snow")
        }
    }

    private fun addSnowEffect() {
        val scale = scaleFactor
        val effect = PumpkinActor(requiredContext)
        val random = RandomSource.instance
        // spread lies in [-0.05, 0.05), so the scale lies in [0.675, 0.825). For example, a random
        // value of 0.9 gives spread 0.04 and a scale of 1.08*0.75 = 0.81.
        val spread = (random.nextDouble() - 0.5) * 0.1
        effect.scale = ((1 + spread * 2) * 0.75).toFloat()
        effect.worldX = 0f
        effect.worldY = -18 * scale
        // (r - 0.5)*10*2 gives an angle in [-10, 10) degrees, and PI/180 converts it to radians.
        effect.rotation = ((random.nextDouble() - 0.5)*10*2*Math.PI/180f).toFloat()
        effect.setDistanceMeters(225f)
        container.addChild(effect)
        snowEffect = effect
        // The effect stands in for the body; removeSnowEffect shows the body again.
        body.isVisible = false
    }

    private fun removeSnowEffect() {
        // Only valid after addSnowEffect; checkNotNull throws if no effect is attached.
        val effect = checkNotNull(snowEffect)
        container.removeChild(effect)
        effect.dispose()
        snowEffect = null
        body.isVisible = true
    }

    private fun updateSnowVisibility() {
        val context = context2
        val season = context.day.seasonId
        var active = snowing && pot != null && context.day.isNotableDate(1) && context.isVisible() && season != "winter"
        // Returning early when nothing changed keeps adds and removes paired, so a second effect
        // is never stacked on the first.
        if (snowActive == active) return
        snowActive = active
        if (active) addSnowEffect() else removeSnowEffect()
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.day) {
            updateSnowVisibility()
        }

        if (delta.all || delta.light) {
            updateColors()
        }
    }

    override fun onAttachSetup() {
        // When dob is a container with any children, its "body" child and optional "pot" child
        // replace the whole object as the tint targets.
        body = dob as DisplayObject
        if (dob is DisplayObjectContainer) {
            snowLayer = container.getChildByNameOrNull("snow")
            if (snowLayer != null) body = container.getChildByName("body")

            if (container.children.size != 0) {
                body = container.getChildByName("body")
                pot = container.getChildByNameOrNull("pot")
            }
        }
        // Runs after the child lookup because the snow condition needs pot.
        updateSnowVisibility()
        updateColors()
    }

    override fun onDetach() {
        if (snowActive) removeSnowEffect()
        // Resetting the flag makes the next attach judge the snow conditions from scratch.
        snowActive = false
    }
}
