/*
 * Draws a postbox landscape part whose flag swings between down (-π/2) and up (0) when tapped. A
 * tap plays a panned switch sound, flips the open state, sets the target angle and registers a
 * ticker listener. The listener moves the flag toward the target each frame, then snaps it there
 * and unregisters itself. Attaching finds the body, flag and optional snow sprites, lowers the
 * flag, applies light-dependent colours and enables tapping. Detaching removes the listener if it
 * is still running and releases the tap handler.
 */
package app.village

import app.ui3.TapListener
import color.ColorTransform
import gl.particles.Vector2
import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiEvent
import kotlin.math.PI

class Postbox(name: String, pseudoZ: Float): LandscapePart(name) {
    private lateinit var body: DisplayObject
    private var snow: DisplayObject? = null
    private lateinit var flag: DisplayObject

    private var open = false
    private var targetRotation = 0f
    private var animating = false
    private val colorTransform = ColorTransform.create()
    /**
     * Radians per millisecond, so a quarter turn (π/2) takes 500 ms.
     */
    private val swaySpeed = PI.toFloat() / 1000f

    init {
        this.pseudoZ = pseudoZ
    }

    private fun playLightSwitchSound() {
        val soundManager = this.requiredContext.context.getSoundHandle()
        if (soundManager == null) {
            return
        }
        // The postbox origin is mapped through global coordinates into the landscape's own
        // coordinates, so the pan follows its place in the full landscape.
        var v = Vector2(0f, 0f)
        var gv = this.dob!!.localToGlobal(v)
        v = this.requiredContext.dob!!.globalToLocal(gv)
        // Maps x from 0…fullWidth to -1…1, for example x at half of fullWidth gives a pan of 0.
        val pan = (v.x / this.requiredContext.fullWidth) * 2 - 1
        soundManager.startSound("core/light_switch_1", 0.1f, pan.toFloat(), 0)
    }

    private val touchHandler = TapListener()
    private val tapListener = object : TapListener.TapHandler() {
        override fun onTap(e: PixiEvent) {
            playLightSwitchSound()
            open = !open
            targetRotation = if (open) 0f else -PI.toFloat() / 2f
            updateTicker()
        }
    }

    private val tickListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            var delta = context.renderer.ticker.deltaMs.toFloat()
            delta *= swaySpeed
            // The step is made negative when the target lies below the current angle, so the flag
            // moves in either direction.
            if (targetRotation < flag.rotation) delta = -delta
            // Snap to the target once this step would pass it
            if ((delta > 0) == (flag.rotation + delta > targetRotation)) {
                flag.rotation = targetRotation
                // The tick listener unregisters itself once the target is reached.
                context.renderer.ticker.onTick.remove(this)
                animating = false
            } else {
                flag.rotation += delta
            }
        }
    }

    private fun applyColorTransform() {
        this.context.updateColorTransform(colorTransform, pseudoZ)
        this.body.setColorTransform(colorTransform)
        this.flag.setColorTransform(colorTransform)
        // Snow is optional, so it gets a separate "snow" transform only when present; this is
        // computed after body and flag have taken theirs.
        if (this.snow != null) {
            this.context.updateColorTransform(colorTransform, pseudoZ, "snow")
            this.snow!!.setColorTransform(colorTransform)
        }
    }

    private fun updateTicker() {
        // Animation is needed only while the flag has not reached the target angle.
        val shouldAnimate = flag.rotation != targetRotation
        if (animating != shouldAnimate) {
            animating = shouldAnimate
            if (!animating) context.renderer.ticker.onTick.remove(this.tickListener)
            context.renderer.ticker.onTick.add(this.tickListener)
        }
    }

    override fun onUpdate(delta: LandscapeDelta) {
        // Colours are recomputed only when everything or the light has changed.
        if (delta.all || delta.light) {
            applyColorTransform()
        }
    }

    override fun onAttachSetup() {
        this.body = this.container.getChildByName("body")
        // May be null when the postbox has no snow sprite.
        this.snow = this.container.getChildByNameOrNull("snow")
        this.flag = this.container.getChildByName("flag")
        // The flag starts lowered, which matches the closed target angle.
        flag.rotation = -PI.toFloat() / 2f
        applyColorTransform()

        // The display object must be interactive for the tap handler to receive taps.
        this.dob!!.isInteractive = true
        touchHandler.attach(this.dob!!, tapListener)
    }

    override fun onDetach() {
        if (animating) context.renderer.ticker.onTick.remove(this.tickListener)
        touchHandler.detach()
    }

}
