/*
 * Builds one car actor carrying a BeaconLight and moves it by a scroll script bounded by 0 and the
 * view width. createDob wraps the "RunawayCar" dob in an Actor, adds it to the parent's container
 * and attaches the light built from the lamp and ray sprites. A renderer tick listener then
 * advances the actor, its tween and the light by the same delta. When the tween finishes without
 * being cancelled, the parent CarsPart recycles this part. createDob must run before startTween,
 * onUpdate or onDetach, because they read the lateinit actor and beaconLight.
 */
package airport

import app.lamp.BeaconLight
import app.script.MotionTween
import color.ColorTransform
import landscape.LandscapeContext
import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ClampedScrollScript
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TextureBitmap as Sprite

class BeaconPart : LandscapePart() {

    /**
     * Recolors the light: the base color goes onto the light's transform, the "light" layer
     * transform rendered at 100 is concatenated onto it, and update applies the result.
     */
    private fun updateBeaconLight() {
        var actor = this.actor
        this.applyGround(actor.content, 200f)

        val transform = this.beaconLight.colorTransform
        ColorTransform.setColor(transform, 0xffb834)
        var pixiStage = PixiStage.current()
        val ct = ColorTransform.create()
        context2.renderLayer(ct, 100f, "light")
        ColorTransform.concat(transform, ct)
        this.beaconLight.update()
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.light) {
            updateBeaconLight()
        }
    }

    override fun onVisibleChanged(visible: Boolean) {
        this.tween?.setEnabled(visible)
    }

    fun startTween() {
        // Any previous tween is cancelled before it is replaced. The new one starts enabled only
        // if isPlaying() is true, and onVisibleChanged toggles it after that.
        this.tween?.cancel()
        var t = ClampedScrollScript(this.actor)
        t.leftEdge = 0f
        t.rightEdge = requireContext().viewWidth()
        this.tween = t
        t.setEnabled(isPlaying())
        t.callback = this.tweenListener
        t.start()
    }

    override fun createDob() {
        // Without a "RunawayCar" dob nothing is built, and actor and beaconLight stay
        // uninitialized.
        val dob = this.findDob("RunawayCar") ?: return
        var actor = Actor(dob)
        this.actor = actor
        this.dob = this.actor
        this.fallbackDob = this.actor
        var parent = this.parent
        if (parent == null) {
            throw IllegalStateException("Required value was null.".toString())
        }

        parent.getContainer().addChild(this.actor)
        val lampImage = this.requireDob("BeaconLight_Lamp") as Sprite
        val rayImage = this.requireDob("BeaconLight_Ray") as Sprite
        rayImage.setFrameMode(2)
        var beaconLight = BeaconLight(lampImage, rayImage)
        actor.addChild(beaconLight)
        beaconLight.name = "beaconLight_mc"
        beaconLight.setRayScale(this.getScaleFactor())
        beaconLight.setRayLength(106.66667f)
        beaconLight.speed = 10f
        this.beaconLight = beaconLight
        // The y offset follows the scale factor, for example -14 × 2 = -28 at factor 2.
        beaconLight.y = -14f * this.getScaleFactor()
        beaconLight.scaleX = 0.93333334f
        beaconLight.scaleY = 0.93333334f
        this.updateBeaconLight()
        // The listener is registered only after beaconLight exists, because each tick touches it.
        // onDetach removes the listener again.
        this.context2.renderer.ticker.onTick.add(this.tickListener)
    }

    override fun onDetach() {
        this.context2.renderer.ticker.onTick.remove(this.tickListener)
        this.tween?.cancel()
        this.beaconLight.dispose()
    }

    lateinit var actor: Actor
        private set

    private lateinit var beaconLight: BeaconLight

    private var tween: MotionTween? = null

    companion object {

    }

    private val tickListener: ObjectEventListener<Long> = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            val i = context2.renderer.ticker.deltaMs
            actor.tick(i)
            tween?.tick(i)
            beaconLight.tick(i)
        }
    }

    private val tweenListener = object : MotionTween.MotionListener {
        override fun onFinished(s: MotionTween) {
            // The check reads the cancelled flag of the current tween only. Otherwise the parent
            // must be a CarsPart, or the cast throws.
            if (this@BeaconPart.tween?.cancelled == true) return

            (this@BeaconPart.parent as CarsPart).recycleCar(this@BeaconPart)
        }
    }
}
