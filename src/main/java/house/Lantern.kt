/*
 * A lantern part that adds a DecorSprite in init, builds a swinging stick on attach and disposes
 * it on detach. On light changes it shows either its "on" or its "off" child and tints that child.
 */
package house

import app.animation4.GrassItem
import app.landscape.widgets.DecorSprite
import landscape.LandscapeDelta
import landscape2.LandscapePart
import app.core.Log2 as Log
import random.RandomSource

class Lantern(path: String): LandscapePart(path) {

    init {
        val dob = DecorSprite("body_mc", 400f)
        addChild(dob)
    }

    private fun updateLight() {
        // With no display object, it logs and leaves both children as they were.
        if (dob == null) {
            Log.warn("Lantern.updateLight(), mc missing")
            return
        }
        val isOn = context.lights.isOn()
        val on = container.getChildByName("on_mc")
        val off = container.getChildByName("off_mc")
        // Exactly one of the two children is visible after either branch.
        if (isOn) {
            on.isVisible = true
            off.isVisible = false
            applyTint(on, 400f, "light")
        }
        else {
            on.isVisible = false
            off.isVisible = true
            applyGround(off, 400f)
        }
    }

    private fun updateStick() {
        val house = parent as House
        // The stick tilts against the house, using the negated sway; the cast throws unless the
        // parent is a House.
        val angle = -house.sway
        stick.setAngle(angle)
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    /**
     * Set only in onAttachSetup; refreshStick or onDetach before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var stick: GrassItem

    fun refreshStick() {
        updateStick()
    }

    override fun onAttachSetup() {
        stick = GrassItem(requireDob())
        // The length is 8 times a factor from 0.7 up to 1.0; e.g. a draw of 0.5 gives (0.15 + 0.7)
        // * 8 = 6.8.
        stick.length = (RandomSource.instance.nextFloat() * 0.3f + 0.7f) * 8f
        stick.damping = 0.98f
        updateStick()
    }

    override fun onDetach() {
        stick.dispose()
    }

    companion object {
    }
}
