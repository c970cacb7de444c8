/*
 * Attaches a bike clip to a man's "Bike" armature and lights it from the landscape. attachToMan
 * must run once before anything else: it places the bike behind the right leg, moves the lamp and
 * optional headlight onto the man, sets the bell sounds and subscribes three listeners. Taps on
 * the man cycle the speed through applySpeed, which sets his speed, the animation rate and
 * wheelAngle, the per-millisecond crank rotation used by BikeRiderBehavior. Landscape light
 * changes recolor the lamps, and disposing the man removes every listener.
 */
package app.bike

import landscape.LandscapeDelta
import gl.particles.Vector2
import landscape2.LandscapeView3
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayObjectContainer as Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.SpriteTree
import app.man.script.Boy
import app.man.script.Man
import app.man.script.ManAppearanceBase
import text.CharClass

class ManBike(
    private val spriteTree: SpriteTree,
    private val landscape: LandscapeView3?,
    private val man: Man,
    mc: Container
) {
    val bikeClip: Container = mc
    var wheelAngle = 1f
    private val lamp = bikeClip.getChildByName("lamp")
    /**
     * Counts taps on the man, not frames; its value mod 3 picks the next speed.
     */
    private var frameCounter = 0
    private var headLight: DisplayObject? = null
    private var bikeScale = 1f


    /**
     * Runs when the man is disposed and undoes every subscription that attachToMan made, including
     * its own.
     */
    private val actorListener = object : ObjectEventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            man.onTap.remove(tickListener)
            man.onDisposed.remove(this)
            landscape?.context2?.changeEvent?.remove(contextListener)
        }
    }

    private val contextListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val d = value.data as LandscapeDelta
            if (d.all || d.light) {
                updateLights()
            }
        }
    }

    private val tickListener = object : ObjectEventListener<PixiEvent> {
        override fun onEvent(value: PixiEvent) {
            // cycle through three speeds on successive taps
            var speed = 0f
            // With walkSpeed 2, successive taps give 1, 1, 8, then repeat.
            if (frameCounter % 3 == 0) {
                speed = man.walkSpeed / 2
            }
            if (frameCounter % 3 == 1) {
                speed = man.walkSpeed / 2
            }
            if (frameCounter % 3 == 2) {
                speed = 4 * man.walkSpeed
            }
            applySpeed(speed * 1)
            frameCounter++
        }
    }

    fun attachToMan() {
        if (man is Boy) {
            bikeScale = 0.95f
            bikeClip.scaleX = 0.7214391f
            bikeClip.scaleY = 0.7214391f
        }
        val q = man.body as ManAppearanceBase
        q.setArmature("Bike")
        q.trackName = "default"
        bikeClip.x = 0f
        bikeClip.y = 0f

        val bikeArmature = q.armature
        val legBone = bikeArmature.requireBone("LegRight")
        val legDisplay = legBone.getDefaultParent() as DisplayObject
        val armatureDisplay = bikeArmature.display
        // The bike goes one slot above the right leg's display; if that display is not found,
        // indexOf gives -1 and the bike goes in at index 0.
        armatureDisplay.addChildAt(bikeClip, armatureDisplay.getChildren().indexOf(legDisplay) + 1)

        val lampClip = bikeClip.getChildByName("lamp")
        val point = Vector2(lampClip.x, lampClip.y)
        // The lamp's position is converted from bike space through global space into man space, so
        // moving it onto the man keeps its place on screen.
        var k = bikeClip.localToGlobal(point, point)
        k = man.globalToLocal(k, k)
        lampClip.x = k.coords[0]
        lampClip.y = k.coords[1]
        man.addChild(lampClip)

        if (landscape != null) {
            // The headlight's point, (-47.5, -82) scaled by baseScale, is in bike coordinates; it
            // is converted like the lamp's.
            point.coords[0] = man.baseScale * -47.5f
            point.coords[1] = man.baseScale * -82f
            k = bikeClip.localToGlobal(point, point)
            k = man.globalToLocal(k, k)
            val headLightClip = spriteTree.getDisplayObject("HeadLight")
            headLightClip.scaleX = man.baseScale
            headLightClip.scaleY = man.baseScale
            headLightClip.x = k.coords[0]
            headLightClip.y = k.coords[1]
            headLightClip.name = "head_light"
            headLightClip.alpha = 0.7f
            man.addChild(headLightClip)
            headLight = headLightClip
        }

        updateLights()

        // Two sound names, for bells 1 and 2.
        var bells = ArrayList<String>()
        for (i in 0 until 2) {
            val n = i + 1
            val s = "bike_bell-" + CharClass.formatNumber(n)
            bells.add(s)
        }

        man.sounds = bells.toTypedArray()
        val context = landscape?.context2
        context?.changeEvent?.add(contextListener)
        man.onDisposed.add(this.actorListener)
        man.onTap.add(tickListener)
    }

    protected fun updateLights() {
        // Without a landscape there is no lighting context, so both lamps keep their colors.
        val lo = landscape ?: return
        // The lighting depth is the man's worldZ in projector units.
        val position = man.worldZ / lo.projector.scale
        val weather = lo.context2.weather
        val headLightClip = headLight
        if (headLightClip != null) {
            headLightClip.isVisible = weather.isDark
            val colorTransform = headLightClip.requestColorTransform()
            lo.context2.updateColorTransform(colorTransform, position, "light")
            headLightClip.applyColorTransform()
        }
        val colorTransform = lamp.requestColorTransform()
        // In the dark the lamp takes the "light" tint; otherwise it takes the same tint as the
        // ground at that depth.
        lo.context2.updateColorTransform(colorTransform, position, if (weather.isDark) "light" else "ground")
        lamp.applyColorTransform()
    }

    fun applySpeed(speed: Float) {
        man.speed = speed
        // This factor undoes the man's scale and baseScale, so speeds come out in unscaled units.
        var scale = (1 / man.scale) / man.baseScale
        val speedPx = speed * 3.81f * scale
        man.body.armature.animator.speed = speedPx
        // Degrees turned into radians, negated and corrected for the bike's own scale. With speed
        // 1, every scale 1 and bikeScale 1, this gives about -0.01745 per millisecond.
        wheelAngle = (-speed * 1 * scale / bikeClip.scaleX * bikeScale * Math.PI / 180f).toFloat()
        man.updateVelocityX()
    }
}
