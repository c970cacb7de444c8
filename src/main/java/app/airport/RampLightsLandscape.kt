/*
 * Animates small car lights travelling along a ramp drawn by the ramp_mc part. On attach, a
 * container is inserted just above the ramp with the same position and scale, and reload fills it
 * with freshly randomised lights. A timer that ticks only while the part plays calls moveCarLights
 * through carLightsTicker. Every full, weather or light update recolours the ramp and the
 * container, then discards all lights and places a new random set. At night that set turns red and
 * white and gains an extra police_mc light.
 */
package app.airport

import color.ColorUtil
import app.core.DebugFlags
import landscape.LandscapeDelta
import landscape2.LandscapePart
import app.random.RandomUtils
import random.RandomSource
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import app.time.Timer

class RampLightsLandscape : LandscapePart("ramp_mc") {
    /**
     * The tick interval grows with DebugFlags.frameScale, and moveCarLights divides each step by
     * the same factor.
     */
    private val timer = Timer((DebugFlags.frameScale * 40).toLong())
    private lateinit var carLightsSprite: DisplayObjectContainer
    /**
     * Holds every light currently in carLightsSprite; clearCarLights detaches them all and
     * replaces this with an empty list.
     */
    private lateinit var carLights: ArrayList<CarLightSprite>

    init {
        setScale4(1500f)
    }

    private fun clearCarLights() {
        for (i in carLights.indices) {
            val carLight = carLights[i]
            carLight.requireParent().removeChild(carLight)
        }
        carLights = ArrayList()
    }

    // Moves every car light along the ramp, wrapping it around at the ends.
    private fun moveCarLights() {
        val scale = scaleFactor
        for (lightSprite in carLights) {
            // Example at scale 1: x 829.8 with velocity 0.5 reaches 830.3, passes 830 and jumps
            // back to 10; a leftward light that drops below 10 jumps to 830.
            lightSprite.x += (lightSprite.velocity / DebugFlags.frameScale)
            if (lightSprite.x > 830 * scale) {
                lightSprite.x = 10 * scale
            }
            else if (lightSprite.x < 10 * scale) {
                lightSprite.x = 830 * scale
            }
        }
    }

    private fun placeLights(emergency: Boolean) {
        val scale = scaleFactor
        clearCarLights()
        var i = 0
        // Because i is incremented before use, the names run from light_1_mc to light_20_mc; each
        // light gets a random x between 10 and 830 units on the ramp line.
        while (i < 20) {
            i++
            val sprite = createCarLight("light_" + i + "_mc", emergency)
            sprite.x = RandomUtils.randomFloat(10f, 830f) * scale
            sprite.y = 0f
        }
        if (emergency) {
            val sprite = createCarLight("police_mc", emergency)
            sprite.x = RandomUtils.randomFloat(10f, 830f) * scale
            sprite.y = 0f
        }
    }

    private fun createCarLight(name: String, emergency: Boolean) : CarLightSprite {
        val sizeFactor = 2f
        val size = sizeFactor * scaleFactor
        val blinkingSprite = CarLightSprite(size, size)
        carLightsSprite.addChild(blinkingSprite)
        val rnd = RandomSource
        // Direction is a coin flip. Speed is 0.2 to 0.6 units per tick, with a one-in-ten chance
        // of exactly 1, and leftward lights get the negated value.
        blinkingSprite.rightward = rnd.nextFloat() < 0.5f
        var dx = rnd.nextFloat() * 0.4f + 0.2f
        if (rnd.nextFloat() < 0.1f) dx = 1f
        dx *= scaleFactor
        blinkingSprite.velocity = if (!blinkingSprite.rightward) -dx else dx
        carLights.add(blinkingSprite)
        // At night, lights are white when heading right and red when heading left; otherwise a
        // random palette colour is passed through applyBrightness2 with 0.2.
        blinkingSprite.color = if (emergency) {
            if (blinkingSprite.rightward) 0xffffff else 0xff0000
        } else {
            ColorUtil.applyBrightness2(RandomUtils.randomElementOf(carLightColors), 0.2f)
        }
        return blinkingSprite
    }

    private fun reload() {
        rebuildCarLights()
    }

    private fun rebuildCarLights() {
        applyGround(dob, 1500f)
        // The container's colour transform is filled from the light layer at distance 500 and then
        // applied, so all car lights share one tint.
        val ct = carLightsSprite.requestColorTransform()
        context2.renderLayer(ct, 500.0f, "light")
        carLightsSprite.applyColorTransform()
        // Because the whole set is re-placed here, every light update re-randomises positions and
        // directions.
        val emergency = context2.momentModel.isNight
        clearCarLights()
        placeLights(emergency)
    }

    private fun updateTimer() {
        timer.setTicking(isPlaying())
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.weather) {
            reload()
            return
        }
        if (delta.light) {
            rebuildCarLights()
        }
    }

    override fun onVisibleChanged(value: Boolean) {
        updateTimer()
    }

    override fun onAttachSetup() {
        val dob = checkNotNull(dob)
        val parent = dob.requireParent()
        carLightsSprite = DisplayObjectContainer().apply {
            name = "carLights_${dob.name}"
        }

        // Inserting at the ramp's index plus one and copying its position and scale draws the
        // lights just over the ramp, in the ramp's coordinate space.
        parent.addChildAt(carLightsSprite, parent.getChildren().indexOf(dob) + 1)
        carLightsSprite.x = dob.x
        carLightsSprite.y = dob.y
        carLightsSprite.scaleX = dob.scaleX
        carLightsSprite.scaleY = dob.scaleY
        // Must be set before reload, because clearCarLights iterates this list.
        carLights = ArrayList()

        reload()

        // The listener is added before updateTimer, so ticks move the lights as soon as the timer
        // starts.
        timer.onTick.add(carLightsTicker)
        updateTimer()
    }

    private val carLightsTicker = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            moveCarLights()
        }
    }

    override fun onDetach() {
        // Stops the timer, removes the lights and their container, and unregisters the tick
        // listener, undoing onAttachSetup.
        timer.stop()

        clearCarLights()

        val parent = carLightsSprite.requireParent()
        parent.removeChild(carLightsSprite)

        timer.onTick.remove(carLightsTicker)
    }

    companion object {
        /**
         * Repeated entries weight the random pick: 0xaa2610 appears three times out of eleven, and
         * 0x2b268b and 0 appear twice each.
         */
        private val carLightColors = intArrayOf(
                0x10670e, 0x2b268b, 0x2b268b, 0, 0,
                0x8762a3, 0xaa2610, 0xaa2610, 0xaa2610,
                0xcb390c, 0x8d5e0d
        )
    }
}
