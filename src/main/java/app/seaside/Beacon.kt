/*
 * Shows a beacon light on the beacon only at night. When night begins, a BeaconLight is built from
 * the lamp and ray sprites, and it is disposed when night ends. onAttachSetup, and onUpdate for
 * full or light changes, both run refresh2. refresh2 first matches the light's existence to the
 * night state, then tints the body and the light. The light lives in the beacon's parent and is
 * moved again on every position update. A ticker listener, added on attach and removed on detach,
 * advances the light.
 */
package app.seaside

import app.lamp.BeaconLight
import landscape.LandscapeDelta
import landscape2.LandscapePart
import random.RandomSource
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.TextureBitmap as Sprite

class Beacon : LandscapePart("beacon_mc") {
    companion object

    /**
     * NaN means no angle was set. It is read only when a light is created, so a change shows at
     * the next night.
     */
    var angle = Float.NaN

    private var light: BeaconLight? = null

    private fun createLight(): BeaconLight {
        // The light is added to the beacon's parent, not the beacon, so placeLight offsets it from
        // the beacon's own x and y.
        val dobParent = checkNotNull(dob).requireParent()
        val lamp = requireDob("BeaconLight_Lamp") as Sprite
        val ray = requireDob("BeaconLight_Ray") as Sprite
        ray.frame = 2
        val light = BeaconLight(lamp, ray)
        dobParent.addChild(light)
        light.setRayScale(scaleFactor)
        light.setRayLength(450f * scaleFactor)
        // A random starting angle unless one was set
        light.setAngle(if (angle.isNaN()) RandomSource.nextFloat() * 360 else angle)
        light.scaleX = 0.4f
        light.scaleY = 0.4f
        return light
    }

    private fun placeLight() {
        val light = this.light ?: return
        val dob = checkNotNull(this.dob)
        // The offsets of 3 and 5 scale with scaleFactor, so at factor 2 the light sits 6 right and
        // 10 below the beacon's origin.
        light.x = dob.x + 3 * scaleFactor
        light.y = dob.y + 5 * scaleFactor
    }

    private fun refresh2() {
        updateLightState()
        updateBody()
    }

    private fun updateBody() {
        val body = container.getChildByName("body_mc")
        applyGround(body, Sea.steepHeights[2])

        light?.let {
            context2.renderLayer(it.colorTransform, Sea.steepHeights[0], "light")
            it.update()
        }
    }

    private fun updateLightState() {
        val night = context2.momentModel.isNight
        // Nothing to do when the state already matches: a light exists at night, or none exists by
        // day.
        if (this.light != null == night) {
            return
        }
        if (night) {
            this.light = createLight()
            placeLight()
        }
        else {
            this.light?.dispose()
            this.light = null
        }
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.light == true) {
            refresh2()
        }
    }

    override fun updatePosition() {
        super.updatePosition()
        placeLight()
    }

    override fun onAttachSetup() {
        refresh2()
        context2.renderer.ticker.tickEvent.addListener(tickListener)
    }

    override fun onDetach() {
        context2.renderer.ticker.tickEvent.removeListener(tickListener)
        // Drops the light so a later attach builds a fresh one if it is night.
        light?.dispose()
        light = null
    }

    private val tickListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            light?.tick(value)
        }
    }
}
