/*
 * Builds and runs the look of a steam locomotive inside a train. The constructor finds named parts
 * of the loco container and places the engine armature, the engineer and the headlight.
 * onStageAddedHook creates a chimney smoke emitter and a steam emitter, then listens to the
 * train's stop event; doStageRemoved removes the listener and disposes both emitters. Each tick
 * turns the wheels and fades the steam while the train moves, and weather changes feed temperature
 * and wind to both emitters. steam is set only in onStageAddedHook, so tick, doPlayChange,
 * onContextDelta, applyColorTransforms and doStageRemoved need the view to have been added to the
 * stage first.
 */
package app.train

import app.anim.ArmatureInstance
import app.core.DirectionUtils
import app.core.Size
import app.man.script.Man
import app.scene.WeatherStage
import app.smoke.ThickSmoke
import color.ColorTransform
import landscape.LandscapeDelta
import landscape2.LandscapeView3
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import kotlin.math.abs
import kotlin.math.min

class LocomotiveSteamView(
    train: Train,
    landscapeView: LandscapeView3,
    locoContainer: DisplayObjectContainer,
    engineArmature: ArmatureInstance,
    engineer: Man,
    private val headlight: DisplayObject
) : AbstractTrainVehicle(train, landscapeView, locoContainer) {

    private val bodyPart: DisplayObjectContainer
    private val colorPart: DisplayObjectContainer
    private val tenderBlackPart: DisplayObjectContainer
    private val tenderColorPart: DisplayObjectContainer
    private val topPart: DisplayObjectContainer
    private val wheelPart: DisplayObjectContainer

    private var engineArmature: ArmatureInstance

    /**
     * Set in initSmokePuff when the view joins the stage; callers must guard reads with
     * isInitialized until then.
     */
    lateinit var smoke: ThickSmoke
        private set
    /**
     * Set in initSteamPuff; unlike smoke, the methods below use it without an isInitialized check.
     */
    private lateinit var steam: ThickSmoke

    /**
     * One transform, filled by renderLayer in applyColorTransforms and then passed to every part
     * and the steam root.
     */
    private val colorTransform = ColorTransform.create()
    private val locoContainerView: DisplayObjectContainer
    private var rotatedPart: DisplayObjectContainer

    override fun getLoopSoundPath(): String = "train/steam_engine_loop.ogg"

    override fun getHornSoundPath(): String = "train/train_horn_01"

    override fun getLoopVolume(): Float = 0.09f
    override fun getHornVolume(): Float = 1f

    /**
     * On true it turns on steam auto spawn, resets intensity to 1 and plays the steam sound. On
     * false it only resets intensity. setIntensity does nothing when intensity is already 1.
     */
    private val steamToggleListener = object : ObjectEventListener<Boolean> {
        override fun onEvent(value: Boolean) {
            if (value) {
                steam.isAutoSpawn = value
                setIntensity(1f)
                train.playSound("train/train_steam", 1f)
            } else {
                setIntensity(1f)
            }
        }
    }
    /**
     * Intensity is 1 at full steam. tick lowers it by 0.001 per ms while the train moves, so it
     * takes about 1000 ms to fall below 0.
     */
    private var intensity = 1f

    init {
        locoContainerView = locoContainer
        this.engineArmature = engineArmature

        // Each cast throws if the art has no child of that name, so the container must hold all
        // six parts.
        bodyPart = locoContainer.getChildByNameOrNull("locomotive_body") as DisplayObjectContainer
        colorPart = locoContainer.getChildByNameOrNull("lokomotiv_color") as DisplayObjectContainer
        tenderBlackPart = locoContainer.getChildByNameOrNull("tender_black") as DisplayObjectContainer
        tenderColorPart = locoContainer.getChildByNameOrNull("tender_color") as DisplayObjectContainer
        topPart = locoContainer.getChildByNameOrNull("top") as DisplayObjectContainer
        wheelPart = locoContainer.getChildByNameOrNull("wheel3") as DisplayObjectContainer

        val scale = landscapeView.scaleFactor
        engineArmature.animator.play("default")
        engineArmature.animator.speed = 1f

        val config = engineArmature.display
        config.x = -25.8f * scale
        config.y = -157.35f * scale
        // Inserted just under the last child, so only the topmost existing child draws over the
        // armature.
        locoContainer.addChildAt(config, locoContainer.children.size - 1)

        setWheelScale(18.725f)
        setLength(471f * scale)
        initWheels(locoContainer)
        rotatedPart = wheelPart.getChildByNameOrNull("rotatedPart") as DisplayObjectContainer

        engineer.autodispose = true
        // Index 0 puts the engineer behind every other part of the loco.
        locoContainer.addChildAt(engineer, 0)
        engineer.x = 272 * scale
        engineer.y = -65 * scale

        headlight.x = 30 * scale
        headlight.y = -74 * scale
        headlight.name = "head_light"
        headlight.hitRect = Rectangle(0f, 0f, 0f, 0f)
        locoContainer.addChild(headlight)
    }

    private fun initSmokePuff() {
        // The container sits on the train's grandparent and is found by name, so views that share
        // that ancestor reuse one container.
        val parentContainer = train.requireParent().requireParent()
        var smokePuffContainer = parentContainer.getChildByNameOrNull("smokePuffContainer") as DisplayObjectContainer?
        if (smokePuffContainer == null) {
            smokePuffContainer = DisplayObjectContainer()
            smokePuffContainer.name = "smokePuffContainer"
        }

        parentContainer.addChild(smokePuffContainer)
        val tree = checkNotNull(WeatherStage.instance.sceneState.landscapeShareTask.spriteTree)
        smoke = ThickSmoke(tree.getTextures("Puff2"), smokePuffContainer)
        smoke.x = 47 * landscapeVectorScale
        smoke.y = -120 * landscapeVectorScale
        val scale = landscapeVectorScale * 1f
        smoke.scaleX = scale
        smoke.scaleY = scale
        // Index 0 keeps the smoke behind the loco art.
        locoContainerView.addChildAt(smoke, 0)
        // Emitter strength follows temperature, and wind falls back to 0 when the context gives
        // NaN.
        smoke.generatorScale = temperature
        smoke.setWindSpeed(wind)
        smoke.populate()
        smoke.setPlay(this.isPlay)
    }

    private fun initSteamPuff() {
        // Unlike smoke, the steam container hangs on the train's direct parent.
        val parent = checkNotNull(train.parent)
        var steamPuffContainer = parent.getChildByNameOrNull("steamPuffContainer") as DisplayObjectContainer?
        if (steamPuffContainer == null) {
            steamPuffContainer = DisplayObjectContainer()
            steamPuffContainer.name = "steamPuffContainer"
        }

        parent.addChild(steamPuffContainer)
        val tree = checkNotNull(WeatherStage.instance.sceneState.landscapeShareTask.spriteTree)
        steam = ThickSmoke(tree.getTextures("Puff2"), steamPuffContainer)
        steam.x = 61 * landscapeVectorScale
        steam.y = -23 * landscapeVectorScale
        val scale = landscapeVectorScale * 1f
        steam.scaleX = scale
        steam.scaleY = scale
        // The push has the opposite sign to the train's direction sign, 200 units strong.
        steam.accelX = DirectionUtils.getDirectionSign(train.direction) * -200f
        steam.accelY = 0f
        updateSteamPuff()
        locoContainerView.addChildAt(steam, 0)
        steam.generatorScale = temperature
        steam.setWindSpeed(wind)
        // Auto spawn stays off until the stop event fires; a train that is already stationary gets
        // its puffs at once.
        steam.isAutoSpawn = false
        steam.setPlay(this.isPlay)
        if (train.stationary) {
            steam.populate()
            steam.isAutoSpawn = true
            steam.speedFactor = 1f
        }
    }

    private val wind: Float
        get() = context.windSpeed.let { if (!it.isNaN()) it else 0f }

    private val temperature: Float
        get() = context.weatherModel.temperature.value

    /**
     * The equality check skips the emitter update when the value is unchanged.
     */
    private fun setIntensity(value: Float) {
        if (this.intensity == value) return
        this.intensity = value
        updateSteamPuff()
    }

    private fun updateSteamPuff() {
        steam.speedFactor = intensity * 1f
        steam.lifeStartMs = 500L
        steam.lifeMs = 800L
        steam.spawnRange = Size(10f, 48f)
        // With intensity 1, scaleRange is 0.75 and range is also 0.75, so the scale runs from 0 to
        // 1.5. With intensity 0.5 it runs from 0 to 1.0. Spread falls from 0.4 to 0.2.
        val scaleRange = intensity * 0.5f + 0.25f
        val range = scaleRange / 100 * 100
        steam.scaleRange = Size(scaleRange - range, scaleRange + range)
        steam.spread = 0.2f * intensity + 0.2f
    }

    override fun doPlayChange(value: Boolean) {
        if (this::smoke.isInitialized) smoke.setPlay(value)
        steam.setPlay(value)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        // The listener is removed before the emitters are disposed, so a later stop event cannot
        // reach a disposed steam emitter.
        train.stopEvent.removeListener(steamToggleListener)
        if (this::smoke.isInitialized && smoke.isDisposed.not()) smoke.dispose()
        if (steam.isDisposed.not()) steam.dispose()
    }

    override fun onContextDelta(delta: LandscapeDelta) {
        if (this::smoke.isInitialized) {
            smoke.generatorScale = temperature
            smoke.setWindSpeed(wind)
        }
        steam.generatorScale = temperature
        steam.setWindSpeed(wind)
        // The emitters are updated before the base class handles the delta.
        super.onContextDelta(delta)
    }

    override fun onStageAddedHook() {
        super.onStageAddedHook()
        initSmokePuff()
        // Steam must exist before the listener is added, because the listener writes to it.
        initSteamPuff()
        train.stopEvent.addListener(steamToggleListener)
    }

    override fun applyColorTransforms() {
        if (this.stage == null) return
        // Depth is divided by the projector scale before it picks the render layer.
        val worldZ = this.worldZ / landscapeView.projector.scale
        context.renderLayer(colorTransform, worldZ)
        if (this::smoke.isInitialized) {
            val root = smoke.getRoot()
            val c = root.requestColorTransform()
            // Smoke gets a fixed colour combined with the layer transform, so it stays tinted
            // under any lighting.
            ColorTransform.setColor(c, 0x6E6D68)
            ColorTransform.combine(c, colorTransform, c)
            root.applyColorTransform()
        }
        run {
            val root = steam.getRoot()
            // Steam takes the layer transform unchanged.
            root.setColorTransform(colorTransform)
        }
        this.bodyPart.setColorTransform(colorTransform)
        this.colorPart.setColorTransform(colorTransform)
        this.tenderBlackPart.setColorTransform(colorTransform)
        this.tenderColorPart.setColorTransform(colorTransform)
        this.topPart.setColorTransform(colorTransform)
        this.engineArmature.display.setColorTransform(colorTransform)
        this.wheel1?.setColorTransform(colorTransform)
        this.wheel2?.setColorTransform(colorTransform)
        this.wheelPart.setColorTransform(colorTransform)
        // The headlight shows only when the weather turns lights on. It then gets its own "light"
        // layer transform instead of the shared one.
        headlight.isVisible = context.weather.isLightOn()
        if (headlight.isVisible) {
            val c = headlight.requestColorTransform()
            context.renderLayer(c, worldZ, "light")
            headlight.applyColorTransform()
        }
    }

    /**
     * A wheel turn set from outside (as at the tunnel mouth); NaN leaves the wheels turning with
     * the speed.
     */
    var rotationOverride = Float.NaN

    /**
     * Shows only the loco's art between span.min and span.max along its own x, as when it stands
     * half inside the tunnel; null shows all of it.
     */
    fun setClip(span: Size?) {
        // For a span from 40 to 10 the clip is Rectangle(10, -100000, 30, 200000). The tall height
        // means only x is cut.
        content.clipRect = span?.let { Rectangle(min(it.min, it.max), -100000f, abs(it.max - it.min), 200000f) }
    }

    override fun tick(timeSpan: Long) {
        // A train vx of 0.05 plays the armature at normal speed, and a stopped train freezes it.
        engineArmature.animator.speed = train.vx / 0.05f
        if (isPlay) engineArmature.advanceTime(timeSpan.toFloat())
        // A set override is added to the wheel rotation on every tick as a fixed step. It does not
        // replace the rotation.
        val tx = if (!rotationOverride.isNaN()) rotationOverride else -(train.vx * timeSpan) * scale2
        getRotatedWheel1()?.let { it.rotation = it.rotation + tx }
        getRotatedWheel2()?.let { it.rotation = it.rotation + tx }
        rotatedPart.rotation += tx
        // At 16 ms a tick, intensity goes from 1 to 0.984. Once it drops below 0, it returns to 1
        // and auto spawn stops until the next stop event.
        if (steam.isAutoSpawn) {
            if (!train.stationary && !intensity.isNaN()) {
                setIntensity(intensity - 0.001f * timeSpan)
                steam.speedFactor = 1f * intensity
                if (intensity < 0) {
                    setIntensity(1f)
                    steam.isAutoSpawn = false
                }
            }
        }
        // The base class ticks only after the wheels and steam have been updated.
        super.tick(timeSpan)
    }
}
