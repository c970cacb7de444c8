/*
 * Colours a new-year tree display object: each ball gets a random tint once, a LampFlicker drives
 * the garland, and every light or full landscape change recomputes the ground and light colour
 * transforms and applies them to each part. While the weather is dark, a tap handler is attached
 * that toggles the night star and plays a switch sound panned by the tree's position. The caller
 * must call dispose to remove the context and stage listeners and release the garland.
 */
package landscape.newyear

import color.ColorTransform
import gl.particles.Vector2
import app.ui3.TapListener
import kotlin.random.Random
import lamp.LampFlicker
import landscape.LandscapeDelta
import landscape2.LandscapeView3
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent

class TreeDecorator(
    landscapeView: LandscapeView3,
    private val container: DisplayObjectContainer
) {
    private val landscape = landscapeView
    /**
     * NaN until setLightStrength is called; NewyearTreePart sets it right after construction.
     */
    private var lightStrength = Float.NaN
    /**
     * Flipped by each tap; in updateTransforms it only gates whether the night star is shown.
     */
    private var enabled = true
    private val groundTransform = ColorTransform.create()
    private val nightTransform = ColorTransform.create()
    private val lightTransform = ColorTransform.create()
    private var lightSwitchAnimation = TapListener()
    /**
     * Mirrors weather.isDark as of the last updateTransforms; true means the tap handler is
     * attached.
     */
    private var nightMode = false

    private val background: DisplayObject = container.getChildByName("background")
    private val branches: DisplayObject = container.getChildByName("branches")
    private val starDay: DisplayObject = container.getChildByName("starDay")
    private val starNight: DisplayObject = container.getChildByName("starNight")
    private val ballsFront: DisplayObjectContainer = container.getChildByName("ballsFront") as DisplayObjectContainer
    private val ballsBack: DisplayObjectContainer = container.getChildByName("ballsBack") as DisplayObjectContainer
    private val garland: LampFlicker

    private val addedToStageListener: () -> Unit = {
        updateTransforms()
    }
    /**
     * Does nothing, but it is listened and unlistened as a pair with the added-to-stage listener.
     */
    private val removedFromStageListener: () -> Unit = {}

    private val contextDeltaListener = ObjectEventListener<DeltaEvent> { value ->
        val delta = value.delta as LandscapeDelta
        if (delta.all || delta.light) {
            updateTransforms()
        }
    }

    private val lightSwitchListener = object : TapListener.TapHandler() {
        override fun onTap(e: PixiEvent) {
            playLightSwitchSound()
            // The flag flips before the recompute so that the star visibility changes on the same
            // tap.
            enabled = !enabled
            updateTransforms()
        }
    }

    init {
        container.name = "newyearTree"
        colorizeBalls()
        // The garland child is flickered on the renderer ticker, with the particles as its source.
        garland = LampFlicker(
            container.getChildByName("garland") as DisplayObjectContainer,
            landscape.context2.renderer.ticker
        ).apply {
            setSource(landscape.context2.particles)
            threshold = 0.9f
            period = 15_000f
            setStyle(4)
        }

        landscape.context2.changeEvent.addListener(contextDeltaListener)
        container.onAddedToStage.listen(addedToStageListener)
        container.onRemovedFromStage.listen(removedFromStageListener)
        container.isInteractive = false
    }

    fun dispose() {
        // The tap handler is attached only in night mode, so it is detached only then.
        if (nightMode) {
            lightSwitchAnimation.detach()
            nightMode = false
        }
        garland.dispose()
        landscape.context2.changeEvent.removeListener(contextDeltaListener)
        container.onAddedToStage.unlisten(addedToStageListener)
        container.onRemovedFromStage.unlisten(removedFromStageListener)
    }

    private fun playLightSwitchSound() {
        // With no sound handle, the tap only toggles the star silently.
        val soundManager = landscape.context2.getSoundHandle() ?: return
        // The tree origin goes to global and then to landscape-local space; for example x =
        // fullWidth/4 gives a pan of 0.25*2-1 = -0.5.
        val point = container.localToGlobal(Vector2(0f, 0f))
        val localPoint = checkNotNull(landscape.dob).globalToLocal(point)
        // Stereo pan from -1 (left edge) to 1 (right edge) of the landscape
        val pan = localPoint.values[0] / landscape.fullWidth * 2 - 1
        soundManager.startSound("core/" + "light_switch_1", 0.1f, pan, 0)
    }

    fun setLightStrength(value: Float) {
        lightStrength = value
    }

    fun setGarlandActive(value: Boolean) {
        garland.setActive(value)
    }

    private fun colorizeBalls() {
        tintBalls(ballsFront)
        tintBalls(ballsBack)
    }

    private fun tintBalls(balls: DisplayObjectContainer) {
        val n = balls.children.size
        for (i in 0 until n) {
            // Every child of a balls container is cast to a container, while a ball without a
            // "color" child stays untinted.
            val ball = balls.getChildAt(i) as DisplayObjectContainer
            val part = ball.getChildByNameOrNull("color")
            if (part != null) {
                val transform = part.requestColorTransform()
                // nextFloat is below 1, so the index runs from 0 to 8; for example 0.5 gives 9*0.5
                // = 4.5, which becomes 4.
                ColorTransform.setColor(transform, ballColors[(ballColors.size * Random.nextFloat()).toInt()])
                part.applyColorTransform()
            }
        }
    }

    private fun updateTransforms() {
        val dayHigh = landscape.context2.weather.isDark
        // Attaching or detaching only when the mode changes keeps the handler from being attached
        // twice.
        if (nightMode != dayHigh) {
            nightMode = dayHigh
            if (dayHigh) {
                lightSwitchAnimation.attach(container, lightSwitchListener)
            } else {
                lightSwitchAnimation.detach()
            }
        }
        landscape.context2.renderLayer(lightTransform, lightStrength, "light")
        landscape.context2.renderLayer(groundTransform, lightStrength, "ground")

        var darkTransform = groundTransform
        if (dayHigh) {
            // At night, a 0x707070 grey is combined with the light transform; the branches and
            // balls use this result, while the background and day star keep the ground transform.
            ColorTransform.setColor(nightTransform, 0x707070)
            ColorTransform.combine(nightTransform, lightTransform, nightTransform)
            darkTransform = nightTransform
        }

        background.setColorTransform(groundTransform)
        branches.setColorTransform(darkTransform)
        starDay.setColorTransform(groundTransform)
        // The night star shows only when it is dark and taps have not switched it off.
        val starNightVisible = dayHigh && enabled
        starNight.isVisible = starNightVisible
        if (starNightVisible) {
            starNight.setColorTransform(lightTransform)
        }
        ballsFront.setColorTransform(darkTransform)
        ballsBack.setColorTransform(darkTransform)
        // The garland receives the light transform together with the dark flag.
        garland.setColorTransform(lightTransform, dayHigh)
    }

    companion object {
        private val ballColors = intArrayOf(
            0xd62c2c,
            0x952bc2,
            0xd91c73,
            0xe59902,
            0xffe034,
            0x67a461,
            0x2f45d8,
            0x2987c9,
            0xffffff
        )
    }
}
