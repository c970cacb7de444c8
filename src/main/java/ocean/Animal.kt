/*
 * Animates a sea creature that leaps out of the water and dives back in. The constructor randomly
 * picks its direction, depth and jump height, and builds a clipped container holding the sprite.
 * doAdded hooks the actor to landscape light changes, registers its reflection and creates three
 * particle splashes; doStageRemoved undoes the first two, and doAdded must run before
 * startSplashAnimation because the splashes are lateinit. Each tick of SplashAnimation moves the
 * sprite along a parabola and drives the splashes, a water touch and a one-time splash sound, then
 * ends the actor.
 */
package ocean

import app.water.WaterLayer
import app.core.Clock
import app.core.Size
import gl.particles.Vector2
import landscape.LandscapeDelta
import landscape2.LandscapeReflection
import math.MathUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureBitmap as Sprite
import app.random.RandomUtils
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.sign
import kotlin.random.Random

open class Animal(val oceanLife: OceanLandscape2, name: String, info: AnimalInfo): LandscapeActor(oceanLife.view, DisplayObjectContainer()) {
    var info: AnimalInfo = info
        private set
    protected var phase = 0f
        private set
    lateinit var reflection: LandscapeReflection.Reflection
    private lateinit var splash0: AnimalSplash
    private lateinit var splash1: AnimalSplash
    private lateinit var splash2: AnimalSplash
    var amplitude = 1f
    private val splashContainer = DisplayObjectContainer()
    private val sprite: Sprite

    init {
        isZOrderUpdateEnabled = true
        worldY = 0f
        // Each of the two direction values is chosen with equal chance.
        direction = if (Random.nextFloat() < 0.5f) 1 else 2
        worldZ = RandomUtils.randomInRange(info.zRange)
        amplitude = RandomUtils.randomInRange(info.jumpHeightRange)
        // Throws if the sprite tree has no object for this name.
        val sprite = checkNotNull(oceanLife.spriteTree.createDisplayObjectWithData(name))
        this.sprite = sprite as Sprite
        splashContainer.addChild(this.sprite)
        container.addChild(splashContainer)
        val k = 8
        // The clip spans y from -8h to 0, so any part of the sprite below the container origin
        // (under the water line) is hidden. Horizontally it spans -8w to +8w.
        splashContainer.clipRect = Rectangle(-this.sprite.width* k, -this.sprite.height* k, 2* this.sprite.width* k, this.sprite.height* k)

        val scale = Vector2()
        DisplayUtil.measureScale(content, scale)
        // scale the sprite relative to its measured width and the animal length
        this.scale = 10 / scale.values[0] * info.length*1.5000001f
    }

    private fun updateContentColorTransform() {
        val t = content.requestColorTransform()
        // Tint depends on worldZ, so it must be recomputed whenever worldZ changes.
        context.computeColorTransform(t, worldZ)
        content.applyColorTransform()
    }

    private val oceanLandscape: LandscapeReflection
        get() = (oceanLife.landscape as OceanLandscape).reflection

    /**
     * Only full or light changes alter the tint; other deltas are ignored. A null event throws.
     */
    private fun onLandscapeContextChange(e: DeltaEvent?) {
        val delta = checkNotNull(e).delta as LandscapeDelta
        if (delta.all || delta.light) {
            updateContentColorTransform()
        }
    }

    open fun updateScreenPosition() {
        // Picks a random x across the renderer's view width and converts it into the landscape
        // root's local coordinates.
        val v = Vector2(context.renderer.getViewWidth() * Random.nextFloat(), 0f)
        screenX = oceanLife.root.globalToLocal(v, v).values[0]
    }

    /**
     * Scatters the actor around the given point. For example, with zRange 100..300 and
     * worldRelativeScale 1, q is 100, so worldZ lands within ±100 of the given value, and screenX
     * lands within ±viewWidth/2.
     */
    fun placeInLandscape(screenX: Float, worldZ: Float, worldRelativeScale: Float) {
        val w2 = landscapeView.landscape.viewWidth * worldRelativeScale
        val q = (info.zRange.max - info.zRange.min) * worldRelativeScale / 2
        this.worldZ = worldZ + RandomUtils.randomBetween(-q, q)
        this.screenX = screenX + RandomUtils.randomBetween(-w2, w2) / 2
        autoSizeAndHitArea()
    }

    override fun doAdded() {
        super.doAdded()
        updateContentColorTransform()
        context.changeEvent.add(this::onLandscapeContextChange)
        // The reflection mirrors splashContainer, so it shows the sprite with the same clipping.
        reflection = LandscapeReflection.Reflection(splashContainer)
        reflection.alpha = 0.4f
        oceanLandscape.addReflection(reflection)

        splash0 = AnimalSplash(this)
        splash1 = AnimalSplash(this)
        splash2 = AnimalSplash(this)
        this.addChild(splash0)
        this.addChild(splash1)
        this.addChild(splash2)

        // splash0 starts immediately. The tick starts splash1 at the crest and splash2 at
        // re-entry.
        splash0.setRateScale(0.7f)
        splash1.setRateScale(1f)
        splash2.setRateScale(0.7f)

        splash2.particles.scale = 1.5f

        splash2.setSizeScale(1.9f)
        // Tilts the first splash toward the jump direction.
        splash0.particles.setAngles(sign(info.jumpWidth) * 45f, 30f)
        splash1.particles.setAngles(0f, 70f)
        splash2.particles.setAngles(0f, 20f)

        splash1.particles.opacity = 0.75f
        // Both secondary splashes are half as opaque as splash1, which gives 0.375.
        splash0.particles.opacity = splash1.particles.opacity* 0.5f
        splash2.particles.opacity = 0.5f* splash1.particles.opacity

        // Converts the sprite width back to unscaled units, so splashDistance is measured in
        // sprite widths.
        val scale = sprite.width/this.scale

        splash1.x = scale * info.splashDistance
        splash2.x = splash1.x

        splash0.start()
    }

    override fun doStageRemoved() {
        context.changeEvent.remove(this::onLandscapeContextChange)
        super.doStageRemoved()
        oceanLandscape.removeReflection(reflection)
    }

    override fun doTap(e: PixiEvent) {

    }

    fun startSplashAnimation() {
        val script = SplashAnimation(this)
        runScript(script)
    }

    companion object {
        data class AnimalInfo(
            val delay: Float,
            val zRange: Size,
            val length: Int,
            val duration: Float,
            val angularDamping: Float,
            val jumpWidth: Float,
            val jumpHeightRange: Size,
            val yBias: Float,
            val splashDistance: Float
        )
    }

    /**
     * Drives a single jump. n is the progress through the arc: at 0 the animal leaves the water
     * and at 1 it re-enters. The script finishes once n passes 2.5.
     */
    class SplashAnimation(animal: Animal): Actor2dScript(animal) {
        private var soundPlayed = false
        private var elapsed = 0f
        private var startTime = 0L
        private var baseRotation = 0f
        private var animal: Animal = animal
        private var waveId: Int = -1
        private val view = animal.oceanLife.water
        private val waveLayer = view.touchSimulation
        private var speedFactor = 1f
        private var quietSplashSound = "ocean/splash2.ogg"
        private var loudSplashSound = "ocean/splash1.ogg"

        override fun doFinish() {
            super.doFinish()
            // Releases the water touch allocated in doStart.
            this.waveLayer.removeTouch(waveId)
        }

        override fun doStart() {
            animal.sprite.rotation = baseRotation
            // Starts the sprite below the water, in the clipped-out region.
            animal.sprite.y = animal.sprite.getHeight()*2f
            startTime = Clock.now()
            waveId = waveLayer.allocateId()
            // Longer or higher arcs get a larger factor, which slows progress through the jump.
            speedFactor = MathUtils.curveLength(abs(animal.info.jumpWidth), animal.info.jumpWidth, animal.amplitude) * 2f
        }

        override fun doTick(dt: Long) {
            // dt is in milliseconds, and elapsed is kept in seconds.
            elapsed += dt * 0.001f

            animal.splash0.setTime(elapsed)
            animal.splash1.setTime(elapsed)
            animal.splash2.setTime(elapsed)

            if (animal.isVisible) {
                val stage = checkNotNull(animal.stage)
                val r = stage.renderer
                animal.splash0.render(r, r.projectionMatrix)
                animal.splash1.render(r, r.projectionMatrix)
                animal.splash2.render(r, r.projectionMatrix)
            }

            // the sprite follows a parabola and is rotated along its slope
            val duration = animal.info.duration
            val n = elapsed / (duration * speedFactor * 0.25f)
            val invJumpWidth2 = 1f/ (animal.info.jumpWidth * animal.info.jumpWidth)
            // t runs from -1 to 1 as n goes from 0 to 1, which makes the parabola symmetric about
            // n = 0.5.
            val t = 2f*n-1f
            val derivativeScale = 2f * invJumpWidth2 * t * animal.amplitude
            // The offset is zero at n = 0 and n = 1 and reaches -height*amplitude (upward) at n =
            // 0.5. For example, n = 0.75 gives t = 0.5 and an offset of -0.75*height*amplitude.
            // yBias then shifts the whole arc.
            animal.sprite.y = (t*t-1f)* animal.sprite.getHeight() * animal.amplitude
            animal.sprite.y = animal.sprite.y + animal.sprite.getHeight() * animal.info.yBias
            animal.sprite.x = animal.sprite.getWidth()*n* animal.info.jumpWidth

            // The rotation follows the arc slope (2*t*amplitude/jumpWidth²), softened by
            // angularDamping, with phase added on top.
            animal.sprite.rotation = atan(derivativeScale* animal.info.angularDamping)+ animal.phase

            // temporarily move the actor to the sprite position to place the water touch
            val actor = actor
            val x = actor.worldX
            // screenX is derived from worldX, so shifting worldX briefly makes screenX report the
            // sprite's position. worldX is restored right after.
            actor.worldX = actor.worldX + animal.sprite.x * actor.directionSign
            val p = Vector2(actor.screenX, actor.screenY)
            // The touch point is normalized to the 0..1 range of the landscape view.
            p.values[0] = p.values[0] / view.landscapeView.landscape.viewWidth
            p.values[1] = p.values[1] / view.landscapeView.landscape.viewHeight
            waveLayer.updateTouch(view, p, waveId)
            actor.worldX = x

            // Fires once, when the animal crosses the crest region. Nothing happens unless the
            // water is liquid.
            if (!soundPlayed && n > 0.65f && view.waterType == WaterLayer.WaterState.LIQUID) {
                animal.splash1.start()
                soundPlayed = true
                val soundManager = checkNotNull(animal.landscapeView.context.getSoundHandle())
                val loud = animal.info.length > 10f
                val soundName = if (loud) loudSplashSound else quietSplashSound
                val worldZ = animal.worldZ / 500f
                // Volume falls with depth. For example, a loud animal at worldZ 250 gives z = 0.5,
                // so power = 0.25*0.5*0.7 = 0.0875.
                val power = (1 - worldZ) * (1 - worldZ) * 0.5f * (if (loud) 0.7f else 0.4f)
                // Maps screen x to a stereo pan from -1 (left edge) to 1 (right edge).
                val p = actor.screenX / animal.landscapeView.landscape.viewWidth * 2 - 1
                soundManager.startSound(soundName, power, p)
            }

            if (!animal.splash2.isActive && n > 0.95f) {
                animal.splash2.start()
            }

            // Keeps ticking past re-entry so the splashes can play out before the actor exits.
            if (n > 2.5f) {
                finish()
                actor.exited()
            }
        }
    }
}
