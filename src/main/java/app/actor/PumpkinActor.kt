/*
 * Shows a pumpkin sprite by day and, when the scene light and the actor's own switch are both on,
 * a night pumpkin whose body and inner glow flicker. The constructor takes both sprites from the
 * shared sprite tree, sizes a hit rectangle, attaches a tap listener and subscribes to landscape
 * context changes. Light or full deltas, and being added to the stage, call updateColors, which
 * renders day and light color transforms for the actor's distance and sets night visibility. A tap
 * either flips the switch with a click or plays a random dog sound, and tick animates the glow
 * only while the night pumpkin is visible.
 */
package app.actor

import app.core.DebugFlags
import app.flags.AppBuildInfo
import random.RandomSource
import app.random.RandomUtils
import app.scene.WeatherStage
import app.telemetry.CrashReporting
import app.ui3.TapListener
import color.ColorTransform
import gl.particles.Vector2
import kotlin.math.abs
import kotlin.math.min
import landscape2.LandscapeView3
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.TextureBitmap as Sprite
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import landscape.LandscapeDelta

class PumpkinActor(landscapeView: LandscapeView3) : LandscapeActor(landscapeView, DisplayObjectContainer()) {

    private val dayPumpkin: DisplayObject
    private val nightPumpkin: DisplayObjectContainer
    private val nightInnerGlow: DisplayObject
    private val nightBody: DisplayObject
    /**
     * glowMaxDelay is both the length of one glow cycle and its peak level; glowStep is how far
     * glowTimer advances per unit of deltaTime.
     */
    private var glowTimer = 0f
    private var glowMaxDelay = 1f
    private var glowStep = 0.001f

    private val dayColorTransform = ColorTransform.create()
    private val nightColorTransform = ColorTransform.create()

    private val tapListener = TapListener()
    private val onLandscapeNoticeListener: TapListener.TapHandler = object : TapListener.TapHandler() {
        override fun onTap(e: PixiEvent) {
            toggleOrPlaySound()
        }
    };
    /**
     * Flipped only by taps while the scene light is on; starting true means the night pumpkin
     * appears as soon as the light comes on.
     */
    private var lightSwitchOn: Boolean = true
    private val dogNames = arrayOf("dog-05", "dog-06", "dog-08", "dog-10")
    private val onContextDeltaListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            if (isDisposed) return
            val delta = value.delta as LandscapeDelta
            // Other kinds of delta leave the colors untouched.
            if (delta.all || delta.light) {
                updateColors()
            }
        }
    }

    init {
        name = "pumpkin"
        isInteractive = true

        val st = WeatherStage.getStage().sceneState.landscapeShareTask.spriteTree
        checkNotNull(st)

        dayPumpkin = st.findDisplayObject("PumpkinDay") as Sprite
        dayPumpkin.name = "day"
        container.addChild(dayPumpkin)

        nightPumpkin = st.findDisplayObject("PumpkinNight") as DisplayObjectContainer
        nightPumpkin.name = "night"
        container.addChild(nightPumpkin)

        val size = Vector2()
        DisplayUtil.measureScale(this, size)
        width = size.components[0]
        height = size.components[1]

        // The hit area is capped at 30 density-scaled units per side and centred on the origin,
        // while width and height keep the uncapped size; e.g. density 2 and a measured 80x40 give
        // a 60x40 rect starting at (-30, -20).
        size.components[0] = min(size.components[0], AppBuildInfo.density * 30f)
        size.components[1] = min(size.components[1], AppBuildInfo.density * 30f)

        hitRect = rs.lib.mp.pixi.Rectangle(-size.components[0] / 2, -size.components[1] / 2, size.components[0],
                size.components[1])

        // A missing child yields null, and the cast to a non-null type then throws.
        nightBody = nightPumpkin.getChildByNameOrNull("body") as DisplayObject
        nightInnerGlow = nightPumpkin.getChildByNameOrNull("innerGlow") as DisplayObject

        tapListener.attach(this, onLandscapeNoticeListener)

        // Removed again in doDispose together with the tap listener.
        landscapeView.context2.changeEvent.addListener(onContextDeltaListener)
    }

    private fun toggleOrPlaySound() {
        if ( landscapeView.context2.weather.isLightOn()) {
            lightSwitchOn = !lightSwitchOn
            updateColors()

            playSound("light_switch_1")
        } else {
            val dog = RandomUtils.randomElement(dogNames)
            playSound(dog)
        }

    }

    private fun playSound(name: String) {
        val landscapeView = landscapeView
        // Without a sound handle the tap does nothing audible.
        val soundManager = landscapeView.context2.getSoundHandle() ?: return

        val x0Global = localToGlobal(Vector2(0f, 0f))
        val x0Landscape = landscapeView.container.globalToLocal(x0Global)
        // stereo pan in -1..1 from the actor's horizontal position in the landscape
        val pan = (x0Landscape.components[0] / landscapeView.getFullWidth() * 2 - 1)

        // Volume is fixed at 0.1; e.g. an actor a quarter of the way across the landscape gets pan
        // 0.25*2-1 = -0.5.
        soundManager.startSound("core/" + name, 0.1f, pan)
    }

    private fun updateColors() {
        if (landscapeView.disposed) {
            if (DebugFlags.releaseBuild) {
                throw RuntimeException("Landscape is already disposed, landscape=${landscapeView.landscape}")
            } else {
                return
            }
        }
        val context = landscapeView.context2
        val isLightNightOn = context.weather.isLightOn() && lightSwitchOn

        var distanceMeters = getDistanceMeters()
        // Falls back to worldZ divided by the projector scale, then to 1000 metres with a logged
        // exception if the distance is still NaN.
        if (distanceMeters.isNaN()) {
            if (landscapeView.hasProjector()) {
                distanceMeters = worldZ / landscapeView.projector.scale
            }
            if (distanceMeters.isNaN()) {
                CrashReporting.logException(IllegalStateException("distance is NaN"))
                distanceMeters = 1000f
            }
        }

        context.renderLayer(dayColorTransform, distanceMeters)
        context.renderLayer(nightColorTransform, distanceMeters, "light")
        dayPumpkin.setColorTransform(dayColorTransform)
        // The day transform is applied every time, but the night one only while the night pumpkin
        // is shown.
        nightPumpkin.isVisible = (isLightNightOn)
        if (isLightNightOn) {
            nightPumpkin.setColorTransform(nightColorTransform)
        }
    }

    override fun doDispose() {
        landscapeView.context2.changeEvent.removeListener(onContextDeltaListener)
        tapListener.detach()
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()

        // Colors depend on the actor's distance, so they are first computed once it is on stage.
        updateColors()
    }

    override fun tick(deltaTime: Long) {
        super.tick(deltaTime)
        if (nightPumpkin.isVisible) {

            glowTimer += glowStep * deltaTime
            // Reset happens before glowLevel is computed, so glowLevel is never taken past the end of a cycle.
            if (glowTimer > glowMaxDelay) {
                glowTimer = 0f
                // The new cycle length lies in 0.7..1.0, and the step in 0.05..0.45 per thousand
                // units; e.g. length 1.0 with step 0.00025 takes 4000 units of deltaTime per
                // cycle.
                glowMaxDelay = kotlin.math.min(1.0, RandomSource.instance.nextFloat() * 0.8 + 0.7).toFloat()
                glowStep = (RandomSource.instance.nextFloat() * 0.4f + 0.05f) / 1000f
            }
            // glowLevel rises linearly from 0 to glowMaxDelay at mid-cycle and falls back to 0, e.g. max
            // 1, timer 0.25 gives 0.5, body alpha 0.3, glow alpha 0.9.
            val glowLevel = (glowMaxDelay - abs(glowTimer - glowMaxDelay / 2) * 2).toDouble()
            // Body alpha stays between 0.2 and 0.4, while glow alpha reaches 1 once glowLevel
            // exceeds about 0.56.
            val nightBodyAlpha = kotlin.math.min(1.0, 0.2 + glowLevel * 0.2).toFloat()
            nightBody.alpha = nightBodyAlpha
            val glowBodyAlpha = kotlin.math.min(1.0, 0 + glowLevel * 1.8).toFloat()
            nightInnerGlow.alpha = glowBodyAlpha
        }
    }
}
