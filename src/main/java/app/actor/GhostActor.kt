/*
 * Animates a tappable ghost in the landscape view: start() activates it for duration milliseconds,
 * and tick() fades its alpha toward a target while moving worldY with a sine bob and a jump
 * offset. Once the ghost is inactive and fully transparent, spawnGhost() sets phase 2 and
 * dispatches a "ghost" ActorEvent. Context changes to all or light refresh its color transforms
 * and target alpha. Taps call jump() and playSound().
 */
package app.actor

import app.random.RandomUtils
import app.ui3.TapListener
import color.ColorTransform
import landscape.LandscapeDelta
import landscape2.LandscapeView3
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiEvent
import random.RandomSource
import math.MathUtils
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.PI
import kotlin.math.sin

class GhostActor(landscapeView: LandscapeView3, displayObject: DisplayObject?, name: String?) : LandscapeActor(landscapeView, checkNotNull(displayObject)) {
    private var reactions = arrayOf("man_react-01", "woman_react-01", "dog-08", "horse_neigh-01")
    private val body: DisplayObject
    private val face: DisplayObject
    @JvmField
    var dispatcher = EventDispatcher()
    @JvmField
    var duration = 5000f
    @JvmField
    var bodyTinted = true
    @JvmField
    var faceTinted = false

    /**
     * 0 before start(), 1 while running, 2 once finished; in phase 2, tick() stops right after the
     * base tick.
     */
    private var phase = 0
    private var active = false
    /**
     * Milliseconds left before the ghost deactivates; jump() adds 5000, and tick() pins it to -1
     * once it runs out.
     */
    private var timer = -1f

    private var currentAlpha = 1f
    private var targetAlpha = 1f
    /**
     * Alpha change per millisecond: at 16 ms per tick alpha moves 0.0032, so fading from 0 to 0.7
     * takes about 219 ticks.
     */
    private val fadeStep = 0.0002f

    private var bobSpeed = 0.0001f
    private var baseY = 0f
    private var bobOffset = 0f

    @JvmField
    var identityVolumeZ = Float.NaN

    private var animPhase = 0f

    private val tintColor = ColorTransform.create()
    private val plainColor = ColorTransform.create()

    private val scheduler = TapListener()
    private val contextListener = object : ObjectEventListener<DataEvent> {
        override fun onEvent(value: DataEvent) {
            val delta = value.data as LandscapeDelta
            if (delta.all || delta.light) {
                updateVisuals()
            }
        }
    }
    private val timeListener: TapListener.TapHandler = object : TapListener.TapHandler() {
        override fun onTap(e: PixiEvent) {
            jump(); playSound()
        }
    }

    init {
        body = container.getChildByNameOrNull("body") as DisplayObject
        face = container.getChildByNameOrNull("face") as DisplayObject
        this.name = name
        isInteractive = true

        body.alpha = 0.6f
        landscapeView.context.changeEvent.add(contextListener)
        updateVisuals()
        // The ghost starts invisible and fades in once start() makes the target nonzero.
        alpha = 0f
        scheduler.attach(this, timeListener)
    }

    /**
     * Ends the run: restores worldY to baseY, sets phase 2 so later ticks stop, and notifies
     * dispatcher's listeners.
     */
    private fun spawnGhost() {
        worldY = baseY
        phase = 2
        dispatcher.dispatch(ActorEvent("ghost", this))
    }

    private fun playSound() {
        val loop = landscapeView.context.getSoundHandle() ?: return
        val soundName = RandomUtils.randomElement(reactions) as String
        // Maps screenX across the view width onto -1..1: a quarter of viewWidth gives 0.25*2-1 =
        // -0.5.
        val pan = screenX / landscapeView.landscape.viewWidth * 2 - 1
        val z = identityVolumeZ
        if (z == -1f) throw Error("identityVolumeZ is not defined")
        // Volume is the squared ratio of identityVolumeZ to worldZ: z 200 and worldZ 400 give
        // 0.25.
        loop.startSound("core/$soundName", 1f * ((z * z) / (worldZ * worldZ)), pan)
    }

    private fun updateTargetAlpha() {
        targetAlpha = if (landscapeView.context.weather.isDark) 1f else 0.7f
        if (!active) targetAlpha = 0f
    }

    private fun updateVisuals() {
        var distance = getDistanceMeters()
        if (distance.isNaN()) {
            distance = worldZ / landscapeView.viewInfo.pixelsPerMeter
        }
        val landscapeContext = landscapeView.context
        landscapeContext.updateColorTransform(tintColor, distance)
        landscapeContext.updateColorTransform(plainColor, distance, "light")
        body.setColorTransform(if (bodyTinted) tintColor else plainColor)
        body.alpha = currentAlpha
        face.setColorTransform(if (faceTinted) tintColor else plainColor)
        face.alpha = 1f
        updateTargetAlpha()
    }

    override fun doDispose() {
        landscapeView.context.changeEvent.remove(contextListener)
        scheduler.detach()
        super.doDispose()
    }

    fun setAlphaLevel(value: Float) {
        currentAlpha = value
        body.alpha = currentAlpha
    }

    fun start() {
        bobSpeed = 0.1f
        val rs = RandomSource.instance
        // The second roll overrides the first, so speeds 0.6, 0.2 and 0.1 come with chances 0.2,
        // 0.4 and 0.4; after dividing by 1000 they are cycles per millisecond, so 0.1 gives a 10 s
        // period.
        if (rs.nextDouble() < 0.5) bobSpeed = 0.2f
        if (rs.nextDouble() < 0.2) bobSpeed = 0.6f
        bobSpeed /= 1000

        active = true
        phase = 1
        timer = duration
        baseY = worldY

        bobOffset = 0f
        vy = 0f
        updateVisuals()
    }

    override fun tick(deltaTime: Long) {
        super.tick(deltaTime)
        if (phase == 2) return

        if (alpha != targetAlpha) {
            var delta = fadeStep * deltaTime
            if (targetAlpha < alpha) delta = -delta
            alpha += delta

            val upward = delta > 0
            // The target was hit or crossed when alpha's side of it matches the direction of
            // travel, and any overshoot is clamped.
            val reached = upward == (alpha > targetAlpha)
            if (reached) {
                alpha = targetAlpha
                if (targetAlpha == 0f && !active) {
                    spawnGhost()
                }
            }
        }

        // The fade above may just have called spawnGhost().
        if (phase == 2) return

        timer -= deltaTime.toFloat()
        if (timer < 0) {
            timer = -1f
            active = false
            // An already invisible ghost finishes at once; otherwise the target drops to 0 and the
            // fade ends the run.
            if (alpha == 0f) {
                spawnGhost()
                return
            }
            updateTargetAlpha()
        }

        val scaleFactor = landscapeView.scaleFactor

        if (vy != 0f) {
            // jump() makes vy negative and this acceleration pulls it back, so bobOffset dips
            // below zero and returns; with zScale and scaleFactor 1 it bottoms near -562 after
            // about 7.5 s.
            val accel = zScale * 2.0E-5f * scaleFactor
            vy += accel * deltaTime
            val delta = vy * deltaTime
            bobOffset = MathUtils.min(0f, bobOffset + delta)
            if (bobOffset == 0f) vy = 0f
        }

        animPhase = (animPhase + bobSpeed * deltaTime) % 1
        val offset = sin(animPhase * PI * 2) * 10 * zScale * scaleFactor
        val finalY = (baseY - (bobOffset + offset)).toFloat()

        worldY = finalY
    }

    fun jump() {
        vy = (zScale * -0.15 * landscapeView.scaleFactor).toFloat()
        // Each tap keeps the ghost active 5 seconds longer.
        timer += 5000f
    }

    companion object
}
