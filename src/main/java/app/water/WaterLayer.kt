/*
 * Draws a landscape's water surface as one shader-driven quad, and picks a liquid or an ice
 * program by season. doInit builds the GL resources and the uniform arrays. updateParams
 * recomputes lighting, fog, sun and wave values from the landscape and weather models, and runs
 * again whenever those models change. doRender advances the time-based scroll and offset values,
 * uploads the uniforms, binds textures to fixed units and draws. Flag setters and season changes
 * rebuild the macro set through updateMacros, but only after isReady is set; textures arrive
 * asynchronously through loadTexture, and 1x1 dummies are bound until they succeed.
 */
package app.water

import android.opengl.GLES20
import app.scene.AppdataTextureTask
import gl.particles.ActorTransform
import gl.particles.Color4
import gl.particles.Framebuffer
import gl.particles.GlUtils
import gl.particles.Quad
import gl.particles.ShaderProgram
import gl.particles.Vector2
import gradient.SkyModel
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sqrt
import landscape.Fog
import landscape.LandscapeContext
import landscape2.LandscapeReflection
import landscape2.LandscapeView3
import math.MathUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.BitmapTaskBase
import rs.lib.mp.pixi.GlDrawable
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Texture
import app.core.Clock
import app.core.Log2 as Log
import yo.lib.mp.model.landscape.WaterConfig
import yo.lib.mp.model.landscape.WaterInfo

/**
 * The water surface of a landscape, drawn with the water shaders; its textures and wave frames are
 * loaded through WaterLoadTask on the landscape's thread.
 */
class WaterLayer(
    val landscapeView: LandscapeView3
) : GlDrawable() {

    /**
     * UNKNOWN is the state before the first season check and after a re-init;
     * updateConfigForSeason compares against it, so resetting to UNKNOWN forces a fresh clone of
     * the config.
     */
    enum class WaterState {
        UNKNOWN, LIQUID, ICE
    }

    /**
     * index is the slot in textures, and NUM's index is the array size, so NUM is not a loadable
     * slot.
     */
    enum class TextureSlot(val index: Int) {
        RIPPLE(0),
        FOAM(1),
        ICE(2),
        NOISE(3),
        NUM(4)
    }

    // State
    var isReady = false
        /**
         * Becomes true only at the end of doInit, so setters never call updateMacros before
         * currentConfig and the shaders exist.
         */
        private set
    var oceanSoundPart: OceanSoundPart? = null
        set(value) {
            field = value
            // Syncs a newly assigned sound part with the current state: it is active only while
            // the landscape plays, the water is liquid and the layer is on a stage.
            value?.setActive(isActive() && stage != null)
        }

    // Configuration
    var deepWater = false
        set(value) {
            field = value
            if (isReady) {
                // Posted to the GL thread because updateMacros may rebuild shader programs.
                renderer.runOnGlThread { updateMacros() }
            }
        }

    lateinit var reflection: LandscapeReflection
    var maskTexture: Texture? = null
    var noMaskTexture: Texture? = null

    @set:JvmName("setInteractiveEnabled")
    var interactive = false
        set(value) {
            field = value
            if (isReady) {
                renderer.runOnGlThread { updateMacros() }
            }
        }

    // GL resources
    private lateinit var rippleDummy: Texture
    private lateinit var transparentDummy: Texture
    private lateinit var frameBuffer: Framebuffer
    private lateinit var currentConfig: WaterConfig
    
    private val spriteBatch = Quad()
    /**
     * Holds one load task per TextureSlot and stays null until loadTexture starts one; a failed
     * task stays here until loadTexture replaces it.
     */
    private val textures = arrayOfNulls<BitmapTaskBase>(TextureSlot.NUM.index)
    /**
     * Index 0 holds the water program and index 1 the ice program, matching getShader and
     * updateMacros.
     */
    private val shaders = arrayOfNulls<ShaderProgram>(2)

    var waterType = WaterState.UNKNOWN
        private set

    // Rendering parameters
    var viewport = Color4(0f, 0f, 1f, 1f)
    private var fog = Color4(1f, 1f, 1f, 0f)
    private var sunParams = floatArrayOf(0f, 0f, 0f, 0f)
    private var sunColor = Color4(1f)
    private var daytimeColor = Color4(1f)
    private var ambient = Color4(1f)
    private var overcast = 1f
    private var fadeFactor = 0f
    private var elapsed = 0f
    private val uvRatio = Vector2()
    /**
     * -1 means no touch is held; doMotion frees the previous id before it allocates a new one.
     */
    private var lastTouchId = -1

    private val waveParams = Vector2()
    /**
     * Lies in [0.03, 1] and comes from ratio() of the wind speed; it is mirrored into params[2]
     * for the shader.
     */
    private var energy = 0f

    private val colorFilter = Color4(1f)
    private var offset = Color4()
    /**
     * Unit vector along which offset advances each frame; for the FIXED flow type it is the
     * config's direction and setFlowDirection leaves it alone.
     */
    private var flowDirection = Vector2(1f, 0f)

    private val rippleSimulation = InteractiveRipple()
    val touchSimulation = InteractiveRipple()
    private val foamSimulation = GeometricWaves()

    // Shader parameters
    lateinit var params: FloatArray
    /**
     * params through params5 are the vec4 uniforms of the same names; doInit fills them from
     * currentConfig, and updateWaveParams later overwrites single components.
     */
    lateinit var params2: FloatArray
    private lateinit var params3: FloatArray
    private lateinit var params4: FloatArray
    private lateinit var params5: FloatArray
    private lateinit var fogParams2: FloatArray
    lateinit var rot: Color4

    private var viewWidth = 0f
    private var viewHeight = 0f
    private var scrollOffset = Vector2()
    private var startTime = 0L
    private var lastTime = 0f
    /**
     * When nonzero, doRender uses this instead of the clock and treats the layer as playing even
     * if the landscape is paused.
     */
    var timeOverride = 0L

    // Configuration flags
    var sssEnabled = true
        set(value) {
            // Like the flags that follow, this only affects shader macros, so the change is
            // applied on the GL thread and only once the layer is ready.
            field = value
            if (isReady) renderer.runOnGlThread { updateMacros() }
        }

    var beachEnabled = true
        set(value) {
            field = value
            if (isReady) renderer.runOnGlThread { updateMacros() }
        }

    var iceEnabled = true
        set(value) {
            field = value
            if (isReady) renderer.runOnGlThread { updateMacros() }
        }

    var foamLocal = true
        set(value) {
            field = value
            if (isReady) renderer.runOnGlThread { updateMacros() }
        }

    var foamGlobal = true
        set(value) {
            field = value
            if (isReady) renderer.runOnGlThread { updateMacros() }
        }

    var foamShadow = true
        set(value) {
            field = value
            if (isReady) renderer.runOnGlThread { updateMacros() }
        }

    var snowEnabled = true
        set(value) {
            field = value
            if (isReady) renderer.runOnGlThread { updateMacros() }
        }

    init {
        name = "waterLayer"
        // Gives a 200 by 200 hit rectangle until a caller sets the real size; setSize also stores
        // viewWidth and viewHeight, which doRender uses for UV ratios.
        setSize(200f, 200f)
        isInteractive = true
    }

    val landscapeModel: SkyModel
        get() = landscapeView.getSkyMask()

    val landscapeContext: LandscapeContext
        get() = landscapeModel.landscapeContext

    /**
     * Throws if the manifest has no water section; currentConfig is a clone of this, which wind
     * and season updates change while this stays the base.
     */
    val waterConfig: WaterConfig
        get() = checkNotNull(landscapeView.viewInfo.manifest.water)

    /**
     * Yields a texture only once its task has succeeded, so callers fall back to a dummy while the
     * load runs or after it fails.
     */
    private fun textureOf(index: Int) = textures[index]?.takeIf { it.isSuccess }?.texture
    /**
     * Foam needs the config to allow it and at least one of the two foam flags.
     */
    private fun isFoamEnabled() = currentConfig.allowFoam and (foamGlobal or foamLocal)
    private fun isActive() = landscapeView.landscape.isPlay and (waterType == WaterState.LIQUID)

    private fun onPlayChanged(e: Any) {
        oceanSoundPart?.setActive(isActive())
        updateParams()
    }

    private fun onStateChanged(e: Event) {
        updateParams()
    }

    /**
     * Rebuilds the macro set from the manifest macros plus each enabled flag, then selects the
     * program for the current water type; it needs currentConfig, so it runs only from doInit, a
     * ready layer's setters or a type change.
     */
    private fun updateMacros() {
        currentConfig.macros = waterConfig.macros.toMutableSet()
        if (noMaskTexture == null) {
            currentConfig.macros.add("NO_MASK")
        }
        if (sssEnabled) {
            currentConfig.macros.add("SSS")
        }
        if (beachEnabled) {
            currentConfig.macros.add("BEACH")
        }
        if (deepWater) {
            currentConfig.macros.add("DEEP_WATER")
        }
        if (currentConfig.allowFoam) {
            if (foamLocal) {
                currentConfig.macros.add("FOAM_LOCAL")
            }
            if (foamGlobal) {
                currentConfig.macros.add("FOAM_GLOBAL")
            }
            if (foamShadow) {
                currentConfig.macros.add("FOAM_SHADOW")
            }
        }
        if (currentConfig.allowInteractive && interactive) {
            currentConfig.macros.add("INTERACTIVE")
        }
        if (snowEnabled) {
            currentConfig.macros.add("SNOW")
        }
        // For example, fov 20 adds "SEA_TRACING_MODE 1", and fov 25 or more adds mode 0.
        if (currentConfig.fov < 25f) {
            currentConfig.macros.add("SEA_TRACING_MODE 1")
        } else {
            currentConfig.macros.add("SEA_TRACING_MODE 0")
        }
        // Checked before getShader, which fills an empty slot, so a freshly acquired program is
        // not told its macros twice.
        val cached = shaders[if (waterType == WaterState.ICE) 1 else 0] != null
        shader = getShader(waterType)
        // A cached program must be rebuilt to pick up the new macros; a
        // program just loaded by getShader already used them.
        if (cached) {
            shader?.setMacros(currentConfig.macros)
        }
        // The foam simulation is prepared with the same macro set as the water program.
        foamSimulation.prepareShader(currentConfig.macros)
    }

    private fun updateParams() {
        // Returns before GL setup, because the parameter arrays written below are only assigned in
        // doInit.
        if (!isGlInitialized) return

        val previousType = waterType
        // A season change flips waterType and clones a fresh currentConfig, so the macros and
        // shader must be rebuilt to follow it.
        updateConfigForSeason()
        if (previousType != waterType) {
            updateMacros()
        }

        // For example, transition phase 0 gives 1 and phase 0.5 gives 0.25; the result scales the
        // sun intensity and the sun color alpha below.
        overcast = (1f - landscapeContext.weatherModel.sky.getOvercastTransitionPhase()).pow(2f)

        val horizonY = landscapeView.getHorizonY()
        val sunPoint = Vector2()
        landscapeModel.getSunPositionScaled(sunPoint)
        var sunRadius = landscapeModel.sunHeightFactor * landscapeModel.scale / 2f

        val horizonLevel = landscapeView.viewInfo.manifest.getHorizonLevel().toFloat()
        val globalHorizonY = localToGlobal(Vector2(0f, horizonLevel)).values()[1]

        // The sun counts as above the horizon when its scaled y minus 0.9 of its radius is less
        // than the horizon's global y; this picks the sun disc and its temperature color, and
        // otherwise the glow size and a fixed color value.
        val sunAboveHorizon = sunPoint.values()[1] - 0.9f * sunRadius < globalHorizonY
        
        val sunColorValue: Int
        val sunIntensity: Float

        if (sunAboveHorizon) {
            landscapeModel.getSunPositionScaled(sunPoint)
            sunColorValue = landscapeModel.temperatureColor
            sunIntensity = landscapeView.computeOcclusionAt(sunPoint.values()[0], sunPoint.values()[1], sunRadius)
        } else {
            landscapeModel.getScaledSunPoint(sunPoint)
            sunRadius = landscapeModel.sunGlowSize * landscapeModel.scale / 2f
            sunIntensity = landscapeView.computeOcclusionAt(sunPoint.values()[0], sunPoint.values()[1], sunRadius)
            sunColorValue = 0x00ffffff
        }

        val wind = landscapeContext.weatherModel.wind
        // The absolute value is passed, so the sign taken in updateWaveParams is only 1, or 0 in
        // calm air.
        updateWaveParams(abs(landscapeContext.windSpeed))

        // A non-finite wind direction falls back to -90 degrees.
        if (wind.direction.value.isInfinite() || wind.direction.value.isNaN()) {
            setFlowDirection(-90f)
        } else {
            setFlowDirection(wind.direction.value)
        }

        // A sun centred on the horizon gives fogHeight equal to sunRadius; at a vertical distance
        // of 4/3 radius or more, the clamp makes it 0.
        val fogHeight = sqrt((1f - abs(sunPoint.values()[1] - horizonY) / sunRadius * 0.75f).coerceAtLeast(0f)) * sunRadius
        setFogDistance(landscapeContext.fog.visibilityDistance)
        setFogColor(landscapeContext.fog.skyColor)
        fogParams2[1] = fogHeight
        // The horizon's global y is stored and then flipped with viewport.y - y - 1, the same flip
        // that sunParams[1] gets below.
        fogParams2[2] = localToGlobal(Vector2(0f, currentConfig.horizonLevel)).values()[1]
        fogParams2[2] = viewport.y - fogParams2[2] - 1f

        val precipitation = landscapeContext.weatherModel.sky.precipitation
        // -100 stays when there is no rain; any rain density above 1e-4 replaces it.
        rippleSimulation.noHit = -100f
        if (precipitation.isRain()) {
            val resolveDensity = precipitation.resolveDensity()
            if (resolveDensity > 1e-4f) {
                rippleSimulation.noHit = resolveDensity
            }
        }

        val daylight: ActorTransform
        // At night daylight is a neutral multiplier of 1; by day the weather overlay color tints
        // the water.
        if (landscapeView.viewInfo.isNight()) {
            daylight = ActorTransform(1f)
        } else {
            val lightColor = landscapeContext.weather.overlayColor
            daylight = ActorTransform(lightColor)
        }

        // For liquid water, the config color times daylight is scaled by 0.4 and the sky color by
        // 0.24, then the two are added; for example, color 0.5, daylight 1 and sky 0.5 give 0.2 +
        // 0.12 = 0.32 per channel. Ice only tints the config color by the overlay.
        if (waterType == WaterState.LIQUID) {
            val skyColor = landscapeContext.fog.skyColor
            val skyTint = ActorTransform(skyColor)
            val color = currentConfig.color
            colorFilter.setXYZ(ActorTransform(color))
            val baseColor = colorFilter.getXYZ()
            colorFilter.setXYZ(ActorTransform(baseColor.values[0] * daylight.values[0], baseColor.values[1] * daylight.values[1], baseColor.values[2] * daylight.values[2]))
            val litColor = colorFilter.getXYZ()
            val waterPart = ActorTransform(litColor.values[0] * 0.39999998f, litColor.values[1] * 0.39999998f, litColor.values[2] * 0.39999998f)
            val skyPart = ActorTransform(skyTint.values[0] * 0.24000001f, skyTint.values[1] * 0.24000001f, skyTint.values[2] * 0.24000001f)
            colorFilter.setXYZ(ActorTransform(waterPart.values[0] + skyPart.values[0], waterPart.values[1] + skyPart.values[1], waterPart.values[2] + skyPart.values[2]))
            ambient = Color4(daylight, if (sunAboveHorizon) 1f else 0f)
        } else {
            val lightColor = landscapeContext.weather.overlayColor
            val lightTint = ActorTransform(lightColor)
            val color = currentConfig.color
            colorFilter.setXYZ(ActorTransform(color))
            val baseColor = colorFilter.getXYZ()
            colorFilter.setXYZ(ActorTransform(baseColor.values[0] * lightTint.values[0], baseColor.values[1] * lightTint.values[1], baseColor.values[2] * lightTint.values[2]))
            ambient = Color4(lightTint, if (sunAboveHorizon) 1f else 0f)
        }

        // Squares each channel, so 0.32 becomes 0.1024.
        val filterColor = colorFilter.getXYZ()
        val squareColor = colorFilter.getXYZ()
        colorFilter.setXYZ(ActorTransform(filterColor.values[0] * squareColor.values[0], filterColor.values[1] * squareColor.values[1], filterColor.values[2] * squareColor.values[2]))
        
        daytimeColor.setXYZ(daylight)
        fadeFactor = computeFadeFactor()

        sunParams[0] = sunPoint.values()[0]
        // Flips y into the same convention as fogParams2[2].
        sunParams[1] = viewport.y - sunPoint.values()[1] - 1f
        sunParams[2] = sunRadius
        // Combines occlusion with overcast and fade, so a fully overcast sky gives zero sun
        // intensity.
        sunParams[3] = sunIntensity * overcast * fadeFactor
        sunColor.setXYZ(ActorTransform(sunColorValue))
        sunColor.w = overcast
    }

    /**
     * Releases the dummies, the framebuffer and both programs and clears shader, so later
     * rendering needs doInit to acquire new ones; doDispose calls it once GL is initialized, and
     * doInit calls it when re-initializing.
     */
    private fun unregisterSurfaceListener() {
        foamSimulation.reset(isGlInitialized)
        if (interactive) {
            rippleSimulation.bindShaders()
            touchSimulation.bindShaders()
        }
        rippleDummy.release()
        transparentDummy.release()
        frameBuffer.release()
        renderer.shaderManager.release(shaders[0])
        renderer.shaderManager.release(shaders[1])
        shaders.fill(null)
        shader = null
    }

    private fun setFlowDirection(angle: Float) {
        // For FIXED, flowDirection was set once in doInit and stays unchanged.
        if (currentConfig.flowDirectionType == WaterConfig.FlowDirectionType.FIXED) return
        val down = Vector2(0f, -1f)
        flowDirection = down.rotated(angle)
        // Pushes x half a unit away from zero; at angle 0, (0, -1) becomes (0.5, -1), which
        // normalizes to about (0.447, -0.894).
        flowDirection = flowDirection.plus(Vector2((if (flowDirection.values()[0] < 0f) -0.5f else 0.5f), 0f))
        flowDirection.normalize()

        // SEMICIRCLE keeps the flow on the config direction's side: with a unit config direction
        // (1, 0) and flow (-0.6, 0.8), the dot is -0.6, and subtracting the projection leaves (0,
        // 0.8), which normalizes to (0, 1).
        if (currentConfig.flowDirectionType == WaterConfig.FlowDirectionType.SEMICIRCLE) {
            val configDirection = currentConfig.flowDirection
            val dot = configDirection.values()[0] * flowDirection.values()[0] + configDirection.values()[1] * flowDirection.values()[1]
            if (dot < 0f) {
                flowDirection = flowDirection.minus(currentConfig.flowDirection.scaleBy(dot))
                flowDirection.normalize()
            }
        }
    }

    /**
     * Derives energy and every wind-dependent uniform; for UNKNOWN, only energy and params[2]
     * change.
     */
    private fun updateWaveParams(speed: Float) {
        // For example, speed 9.46 gives a ratio of about 0.5 and energy of about 0.515; speed 0
        // gives 0.03.
        energy = (ratio(speed) * 0.97f) + 0.03f
        val signum = speed.sign
        val pressure: Float
        
        when (waterType) {
            WaterState.UNKNOWN -> {}
            WaterState.ICE -> {
                // Ice keeps the config's wave, Fresnel and reflection values, and energy affects
                // only its wind speed.
                pressure = 0.6125f * speed * speed * 0.03f / 5f
                currentConfig.windSpeed = pressure * signum * waterConfig.windSpeed
                waveParams.values()[0] = currentConfig.waveFrequency
                waveParams.values()[1] = currentConfig.waveFrequency
                params4[2] = waveParams.values()[0]
                params4[3] = waveParams.values()[1]
                params2[2] = currentConfig.waveHeight
                params3[0] = currentConfig.lengthyReflections
                params2[1] = currentConfig.fresnelF0
                params2[3] = currentConfig.opacity
                params3[1] = currentConfig.smoothReflections
            }
            WaterState.LIQUID -> {
                pressure = 0.6125f * speed * speed * 1f / 80f
                // Speed 4 gives min 0.5, smooth 0.5 and strength 0.75; speeds of 8 or more give
                // strength 1.
                val min = (speed / 8f).coerceAtMost(1f)
                val smooth = min * min * (3f - min * 2f)
                val strength = 0.5f + 0.5f * smooth
                
                // Ocean uses 0.25 and 0.5 of waveFrequency for the two components, while other
                // types use 0.5 for both.
                if (currentConfig.type == WaterConfig.Type.OCEAN) {
                    waveParams.values()[0] = currentConfig.waveFrequency * 0.25f
                    waveParams.values()[1] = currentConfig.waveFrequency * 0.5f
                } else {
                    waveParams.values()[0] = currentConfig.waveFrequency * 0.5f
                    waveParams.values()[1] = currentConfig.waveFrequency * 0.5f
                }
                
                params4[2] = waveParams.values()[0]
                params4[3] = waveParams.values()[1]
                val averageFrequency = (waveParams.values()[0] + waveParams.values()[1]) * 0.5f
                val directedPressure = pressure * signum
                currentConfig.windSpeed = waterConfig.windSpeed * directedPressure * averageFrequency * 1.5f
                currentConfig.lfWindSpeed = directedPressure * currentConfig.lfWaveFrequency * waterConfig.windSpeed * waterConfig.lfWindSpeed
                
                // Ocean gets no low-frequency waves until energy passes 0.15; at energy 0.515 this
                // is 0.365^0.6 ≈ 0.546, while other types get sqrt(0.515) ≈ 0.718.
                val lfWaveScale = (if (currentConfig.type == WaterConfig.Type.OCEAN) {
                    (energy - 0.15f).coerceAtLeast(0f).pow(0.6f)
                } else {
                    energy.pow(0.5f)
                })
                
                params3[2] = currentConfig.lfWaveHeight * lfWaveScale * (0.2f + 0.8f * strength)
                params4[0] = currentConfig.lfWaveChoppy * sqrt(energy)
                params3[3] = currentConfig.lfWaveFrequency / (0.4f + 0.6f * strength)
                val energyRoot = sqrt(energy)
                // Smoothsteps the square root of energy, scales by 1.5 and damps by 1 -
                // lfWaveScale, with the damping factor never below 0.75.
                val waveHeightScale = energyRoot * energyRoot * (3f - energyRoot * 2f) * 1.5f * max(1f - lfWaveScale, 0.75f)
                params2[2] = waveHeightScale * currentConfig.waveHeight
                params3[0] = currentConfig.lengthyReflections - 0.15f * energy
                currentConfig.waterSpeed = waterConfig.waterSpeed * (energy * 0.2f + 1f)
                params3[1] = currentConfig.smoothReflections * (1f + currentConfig.smoothReflectionsMax * energy.pow(0.333f))
                // Opacity and Fresnel are capped at 1 and then multiplied by a fade factor floored
                // at 0.2, so faded water keeps at least a fifth of each.
                params2[3] = min(currentConfig.opacity * (energy * 0.3f + 0.9f), 1f)
                params2[1] = min(currentConfig.fresnelF0 + energy * 0.1f, 1f)
                // Recomputed here because it depends on the energy just set.
                fadeFactor = computeFadeFactor()
                params2[1] *= max(fadeFactor, 0.2f)
                params2[3] *= max(fadeFactor, 0.2f)
                
                if (isFoamEnabled()) {
                    // Energy 0 gives foam values (0.95, 0.1, 0.3, 0), and energy 1 gives (0.2,
                    // 0.05, 0.99, 0.75).
                    params5[0] = 0.95f - 0.75f * energy.pow(0.5f)
                    params5[1] = 0.1f - 0.05f * energy
                    params5[2] = 0.3f + 0.69f * energy
                    params5[3] = 0.75f * energy.pow(1.2f)
                }
            }
        }
        params[2] = energy
    }

    /**
     * Texture loads repeat on every call, but loadTexture ignores slots that are running or
     * loaded; currentConfig is re-cloned only on an actual type change, which discards earlier
     * changes to it.
     */
    private fun updateConfigForSeason() {
        val season = landscapeContext.day.seasonId
        if (season == "winter" && iceEnabled) {
            loadTexture(TextureSlot.ICE, "water/ice_0.jpg", 44)
            loadTexture(TextureSlot.NOISE, "water/noise_0.jpg", 60)
            
            if (waterType == WaterState.ICE) return
            
            waterType = WaterState.ICE
            currentConfig = waterConfig.clone()
            currentConfig.setIceParameters()
        } else {
            loadTexture(TextureSlot.FOAM, "water/foam_0.jpg", 44)
            
            if (waterType == WaterState.LIQUID) return
            
            waterType = WaterState.LIQUID
            currentConfig = waterConfig.clone()
        }
        oceanSoundPart?.setActive(isActive())
    }

    /**
     * Ice always gets 1. For liquid, if linearStep yields 0.5, the smoothstep is 0.5 and overcast
     * 1 gives 0.5; with overcast 0 the result is 1 whatever the energy.
     */
    private fun computeFadeFactor(): Float {
        val current = waterType
        var factor = 1f
        if (current == WaterState.LIQUID) {
            val step = MathUtils.linearStep(energy, 0f, 0.17f)
            val smooth = step * step * (3f - 2f * step)
            factor = 1f - (1f - smooth) * overcast
        }
        return factor
    }

    /**
     * Reuses the state's cached program; otherwise it acquires one built with the current macros
     * and caches it.
     */
    private fun getShader(state: WaterState): ShaderProgram {
        val shaderName = if (state == WaterState.ICE) "ice" else "water"
        val shaderIndex = if (state == WaterState.ICE) 1 else 0
        
        return shaders[shaderIndex] ?: renderer.shaderManager.acquire(renderer, "shaders/water/$shaderName.glsl", currentConfig.macros).also { shaders[shaderIndex] = it }
    }

    fun loadGeoWaves(path: String) {
        Log.i("WaterLayer.loadGeoWavesAnimationData($path)")
        // Does nothing once the landscape view is disposed.
        if (landscapeView.disposed) return
        foamSimulation.loadFrames(landscapeView.getRenderer2(), path)
    }

    /**
     * Returns early when the slot's task is running or has succeeded, so repeated calls cost
     * little and a failed load is tried again. RIPPLE goes through the renderer's texture manager,
     * and other slots use an AppdataTextureTask whose success re-runs updateParams.
     */
    fun loadTexture(type: TextureSlot, path: String, flags: Int = 42) {
        val task = textures[type.index]
        if (task != null && (task.isRunning || task.isSuccess)) return
        
        Log.i("WaterLayer.loadTexture($type, $path)")

        if (type == TextureSlot.RIPPLE) {
            val textureManager = landscapeView.getRenderer2().textureManager
            textures[type.index] = textureManager.loadTextureWith(landscapeView.getRenderer2(), path, flags)
        } else {
            val textureTask = AppdataTextureTask(renderer, path, 604800000L)
            textureTask.quality = flags
            textureTask.onFinishSignal.addListener {
                if (textureTask.isSuccess) {
                    updateParams()
                }
            }
            textures[type.index] = textureTask
            textureTask.start()
        }
    }

    /**
     * Clamps distance to 3700 and uses at least the density of 7000; ocean doubles it and other
     * types multiply by 5. For example, 50000 gives fogParams2[3] = 1, and 37 gives 0.01^0.1 ≈
     * 0.63.
     */
    fun setFogDistance(distance: Float) {
        val densityScale = if (currentConfig.type == WaterConfig.Type.OCEAN) 2f else 5f
        val min = distance.coerceAtMost(3700f)
        val farDensity = Fog.densityFor(7000f)
        val density = Fog.densityFor(min)
        fog.set(3, max(farDensity, density) * densityScale)
        fogParams2[3] = (min / 3700f).pow(0.1f)
    }

    fun setFogColor(color: Int) {
        fog.setXYZ(ActorTransform(color))
    }

    fun setSize(width: Float, height: Float) {
        // Unchanged sizes return early; otherwise the hit rectangle is resized in place or
        // created.
        if (viewWidth == width && viewHeight == height) return
        viewWidth = width
        viewHeight = height
        val hitRect = hitRect
        if (hitRect == null) {
            this.hitRect = Rectangle(0f, 0f, width, height)
        } else {
            hitRect.width = width
            hitRect.height = height
        }
    }

    fun refresh() {
        updateParams()
    }

    override fun doDispose() {
        // Texture tasks are disposed on every path, and GL resources only when they were created.
        textures.forEach { it?.dispose() }
        if (isGlInitialized) {
            unregisterSurfaceListener()
        }
        oceanSoundPart?.dispose()
        super.doDispose()
    }

    override fun doInit() {
        GlUtils.checkGlError("WaterLayer.doInit() 1")
        // Re-initializing releases the old GL objects, and UNKNOWN makes updateConfigForSeason
        // clone a fresh config.
        if (isReady) {
            unregisterSurfaceListener()
            waterType = WaterState.UNKNOWN
        }

        // The projection is computed on waterConfig before updateConfigForSeason clones it into
        // currentConfig.
        val projectionHeight = noMaskTexture?.let { it.height * it.wrapMode } ?: landscapeView.fullHeight
        waterConfig.computeProjection(projectionHeight)
        updateConfigForSeason()
        GlUtils.checkGlError("WaterLayer.doInit() 2")

        // These arrays read currentConfig, so they must follow updateConfigForSeason, and
        // updateWaveParams and setFogDistance below need them to exist.
        params = floatArrayOf(
            currentConfig.camY,
            currentConfig.angleX,
            0f,
            currentConfig.biasY
        )

        params2 = floatArrayOf(
            currentConfig.dirZ,
            currentConfig.fresnelF0,
            currentConfig.waveHeight,
            currentConfig.opacity
        )

        params3 = floatArrayOf(
            currentConfig.lengthyReflections,
            currentConfig.smoothReflections,
            0f,
            currentConfig.lfWaveFrequency
        )

        params4 = floatArrayOf(
            currentConfig.lfWaveChoppy,
            currentConfig.reflectionPercent,
            waveParams.values()[0],
            waveParams.values()[1]
        )

        params5 = floatArrayOf(0f, 0f, 0f, 0f)
        rot = Color4.rotation(currentConfig.angleX)

        val width = landscapeView.fullWidth
        val height = landscapeView.fullHeight.toFloat()
        
        viewport.x = renderer.getViewWidth().toFloat()
        viewport.y = renderer.getViewHeight().toFloat()
        // z holds the landscape's width-to-height ratio and w holds its inverse.
        viewport.z = width / height
        viewport.w = height / width

        fogParams2 = floatArrayOf(currentConfig.unitsToMeters, 0f, 0f, 1f)
        offset = Color4(0f, 0f, 0f, 0f)
        scrollOffset = Vector2(0f, 0f)
        
        if (currentConfig.flowDirectionType == WaterConfig.FlowDirectionType.FIXED) {
            flowDirection = currentConfig.flowDirection
        }

        // Seeds the wave and fog uniforms before any weather is read; 50000 clamps to 3700.
        updateWaveParams(1f)
        setFogDistance(50000f)

        // 1x1 four-channel fallbacks that doRender binds while the real textures are missing.
        rippleDummy = Texture(renderer.textureManager, 1, 1, 4, byteArrayOf(127, 127, -1, -1), 1)
        transparentDummy = Texture(renderer.textureManager, 1, 1, 4, byteArrayOf(0, 0, 0, 0), 1)
        GlUtils.checkGlError("WaterLayer.doInit() 3")

        // One 256 by 256 framebuffer is shared by the foam simulation and both ripple simulations.
        frameBuffer = Framebuffer(renderer, 256, 256)
        frameBuffer.unbind()
        foamSimulation.init(renderer, frameBuffer)
        GlUtils.checkGlError("WaterLayer.doInit() 4")

        if (interactive) {
            rippleSimulation.init(renderer, frameBuffer, 256, false, InteractiveRipple.RippleType.RAIN)
            rippleSimulation.decay = 0.96f
            rippleSimulation.scale = 0.8f
            touchSimulation.init(renderer, frameBuffer, 512, true, InteractiveRipple.RippleType.TOUCH)
            touchSimulation.decay = 0.99f
            touchSimulation.strength = 0.5f
            touchSimulation.scale = 0.1f

            // NEAR scales touches by 0.25 / camY. Otherwise, if linearStep spans 0 to 1 over the
            // camY range, camY 1.33333 gives 0.15 / camY and camY 20 gives 0.7 / 20 = 0.035.
            if (currentConfig.type == WaterConfig.Type.NEAR) {
                touchSimulation.scale = 0.25f / currentConfig.camY
            } else {
                val heightFactor = MathUtils.linearStep(currentConfig.camY, 1.33333f, 20f).pow(0.5f)
                val touchScale = 0.54999995f * heightFactor + 0.15f
                touchSimulation.scale = touchScale / currentConfig.camY
            }
            touchSimulation.offset = touchSimulation.getWaterSurfacePoint(this)
        }

        GlUtils.checkGlError("WaterLayer.doInit() 5")
        // updateMacros sets shader, which doRender requires, and updateParams then fills lighting
        // and weather; updateParams alone would not rebuild macros here because the type has not
        // changed.
        updateMacros()
        updateParams()
        GlUtils.checkGlError("WaterLayer.doInit()")

        startTime = Clock.now()
        lastTime = 0f
        // Set last so that setters only post updateMacros after everything above exists.
        isReady = true
    }

    override fun doMotion(e: PixiEvent) {
        val point = Vector2(e.x2, e.y2)
        e.stopped = true
        val localPoint = globalToLocal(point, point)
        // Normalizes the touch to the full landscape size. A down event replaces any held touch, a
        // move updates it, and any other event releases it.
        localPoint.values()[0] /= landscapeView.fullWidth
        localPoint.values()[1] /= landscapeView.fullHeight

        when {
            e.isDown -> {
                if (lastTouchId != -1) {
                    touchSimulation.removeTouch(lastTouchId)
                }
                lastTouchId = touchSimulation.allocateId()
                touchSimulation.updateTouch(this, localPoint, lastTouchId)
            }
            e.isMove -> {
                touchSimulation.updateTouch(this, localPoint, lastTouchId)
            }
            else -> {
                touchSimulation.removeTouch(lastTouchId)
            }
        }
    }

    override fun doRender(transform: FloatArray) {
        val isPlaying = landscapeView.landscape.isPlay || timeOverride != 0L
        val time = ((if (timeOverride == 0L) Clock.now() else timeOverride) - startTime) / 1000f
        // While paused, delta is 0, so the animation freezes, while lastTime keeps tracking so
        // that resuming causes no jump.
        val delta = if (isPlaying) time - lastTime else 0f
        lastTime = time
        elapsed += delta

        // For example, a viewWidth of 200 on a 1000-pixel-wide renderer gives 0.2.
        uvRatio.values()[0] = viewWidth / renderer.getViewWidth()
        uvRatio.values()[1] = (renderer.getViewWidth() * viewHeight) / (renderer.getViewHeight() * viewWidth)

        scrollOffset.values()[0] += currentConfig.waterSpeedLf * delta
        scrollOffset.values()[1] += currentConfig.waterSpeed * delta
        // Subtracting the floor keeps each component in [0, 1): 1.3 becomes 0.3 and -0.2 becomes
        // 0.8.
        scrollOffset.values()[0] -= floor(scrollOffset.values()[0].toDouble()).toFloat()
        scrollOffset.values()[1] -= floor(scrollOffset.values()[1].toDouble()).toFloat()

        // Only FIXED flow adds a constant drift, converted from meters to the config's units.
        val drift = if (currentConfig.flowDirectionType == WaterConfig.FlowDirectionType.FIXED) {
            0.1f / currentConfig.unitsToMeters
        } else 0f

        val offsetX = (currentConfig.windSpeed + drift) * delta
        val offsetY = (currentConfig.lfWindSpeed + drift) * delta
        offset = offset.plus(Color4(flowDirection.times(offsetX), flowDirection.times(offsetY)))
        // Kotlin's % keeps the sign, so x and y stay within (-27, 27), and -28 becomes -1.
        offset.x = offset.x % 27f
        offset.y = offset.y % 27f
        offset.z = offset.z % 1f
        offset.w = offset.w % 1f

        // Reads the x scale and translation of the column-major 4x4 transform; the clamp avoids
        // dividing by zero when 2 / scale equals 2.
        val scale = 1f / (viewWidth * 0.5f * transform[0])
        val shiftX = ((-transform[12] - 1f) / (2f / scale - 2f).coerceAtLeast(1e-8f) * 2f - 1f) * (1f - scale) * 0.5f
        val shiftY = transform[13] * 0.5f + 0.5f - uvRatio.values()[1] / scale

        // Blending and scissoring are off while the simulations update, and scissor comes back on
        // before the water pass.
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)

        if (interactive) {
            rippleSimulation.update(delta, elapsed, isPlaying)
            touchSimulation.update(delta, elapsed, isPlaying)
        }

        // A per-frame copy zeroes the low-frequency height while foam frames load, without losing
        // the real value in params3.
        val currentParams3 = params3.copyOf()
        if (!foamSimulation.isAllLoaded()) currentParams3[2] = 0f
        foamSimulation.update(currentParams3, scrollOffset.values()[0], offset)
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)

        val program = checkNotNull(shader)
        program.use()
        program.setVec4("resolution", viewport.values, 1)
        program.setVec4("touch", floatArrayOf(shiftX, -scale * shiftY, scale, touchSimulation.offset.values()[1]), 1)
        program.setVec2("uv_ratio", uvRatio.values(), 1)
        program.setVec4("params", params, 1)
        program.setVec4("params2", params2, 1)
        program.setVec4("params3", currentParams3, 1)
        program.setVec4("params4", params4, 1)

        if (isFoamEnabled()) {
            program.setVec4("params5", params5, 1)
        }

        // params6 is uploaded only when the INTERACTIVE macro can be present for a liquid program.
        if (currentConfig.allowInteractive && interactive && waterType == WaterState.LIQUID) {
            program.setVec4("params6", floatArrayOf(rippleSimulation.scale, touchSimulation.scale, 0f, 0f), 1)
        }

        // Final alpha is the layer and world alpha, further scaled by any composite color
        // transform.
        colorFilter.w = alpha * getWorldAlpha()
        if (compositeColorTransform != null) {
            val colorTransform = checkNotNull(compositeColorTransform)
            colorFilter.w = colorFilter.w * colorTransform[3]
        }

        program.setVec4("color", colorFilter.values, 1)
        program.setMat2("rotation", rot.values, 1)
        program.setVec4("fog_params", fog.values, 1)
        program.setVec4("fog_params2", fogParams2, 1)
        program.setVec4("sun_params", sunParams, 1)
        program.setVec4("sun_color", sunColor.values, 1)
        program.setVec4("ambient", ambient.values, 1)

        // Ice uses neither scrolling time nor offset.
        if (waterType == WaterState.LIQUID) {
            program.setVec2("time", scrollOffset.values(), 1)
            program.setVec4("offset", offset.values, 1)
            if (program.macros.contains("USE_REAL_REFLECTION")) {
                program.setVec4("daytime_color", daytimeColor.values, 1)
            }
        }

        // Texture units: 0 reflection, 1 no-mask, 2 ripple; for liquid, 3 foam simulation, 4 foam,
        // 5 and 6 ripple normals, 7 mask; for ice, 3 ice and 4 noise.
        if (reflection.ready) {
            val reflectionTexture = checkNotNull(reflection.reflectionTexture)
            reflectionTexture.check()
            reflectionTexture.bind(0)
        }

        noMaskTexture?.bind(1)

        val rippleTask = textures[TextureSlot.RIPPLE.index]
        val rippleTexture = if (rippleTask != null && rippleTask.isSuccess) {
            rippleTask.texture as Texture
        } else rippleDummy
        rippleTexture.bind(2)

        if (waterType == WaterState.LIQUID) {
            foamSimulation.getCurrentData().bind(3)
            (textureOf(TextureSlot.FOAM.index) ?: transparentDummy).bind(4)
            if (interactive) {
                rippleSimulation.getNormalData().bind(5)
                touchSimulation.getNormalData().bind(6)
            }
            maskTexture?.bind(7)
        } else {
            (textureOf(TextureSlot.ICE.index) ?: transparentDummy).bind(3)
            (textureOf(TextureSlot.NOISE.index) ?: transparentDummy).bind(4)
        }

        // The quad covers the full width and a height of uvRatio.y / scale in UV space before the
        // mask rect is applied.
        val boundsHeight = uvRatio.values()[1] / scale
        val bounds = Color4(0f, 0f, 1f, boundsHeight)

        val water: WaterInfo = checkNotNull(landscapeView.viewInfo.water)
        val maskRect = water.maskRect ?: Rectangle(0f, 0f, 1f, 1f)

        // Maps the mask rect into those bounds with y flipped, then shifts it by the touch-derived
        // offsets.
        val left = bounds.get(0) + (bounds.get(2) - bounds.get(0)) * maskRect.x - shiftX
        val top = bounds.get(1) + (bounds.get(3) - bounds.get(1)) * (1f - maskRect.y) + shiftY
        val right = bounds.get(0) + (bounds.get(2) - bounds.get(0)) * maskRect.right - shiftX
        val bottom = bounds.get(1) + (bounds.get(3) - bounds.get(1)) * (1f - maskRect.bottom) + shiftY

        val uvRect = Color4(left, top, right, bottom)
        // Scales y and w about 0.5 by scale, matching the zoom used for the shader's touch
        // uniform.
        uvRect.yw = uvRect.yw.minus(0.5f).times(scale).plus(0.5f)

        // Converts UV [0, 1] to clip space [-1, 1], so 0.25 becomes -0.5.
        val screenRect = uvRect.times(2f).minus(1f)

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        spriteBatch.draw(
            Rectangle(screenRect.get(0), screenRect.get(1), screenRect.get(2) - screenRect.get(0), screenRect.get(3) - screenRect.get(1)),
            Rectangle(uvRect.get(0), uvRect.get(1), uvRect.get(2) - uvRect.get(0), uvRect.get(3) - uvRect.get(1))
        )
    }

    protected override fun doStageAdded() {
        // Subscribes to model, play and stage-size changes and refreshes once; doStageRemoved
        // undoes each subscription and silences the sound.
        landscapeModel.changeEvent.add(::onStateChanged)
        landscapeView.landscape.playChanged.add(::onPlayChanged)
        val stage = checkNotNull(stage)
        stage.sizeChanged.subscribe(stageListener)
        oceanSoundPart?.setActive(isActive())
        updateParams()
    }

    protected override fun doStageRemoved() {
        val stage = checkNotNull(stage)
        stage.sizeChanged.unsubscribe(stageListener)
        oceanSoundPart?.setActive(false)
        landscapeModel.changeEvent.remove(::onStateChanged)
        landscapeView.landscape.playChanged.remove(::onPlayChanged)
    }

    // Swaps the viewport when its orientation no longer matches the stage
    private val stageListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val stage = checkNotNull(this@WaterLayer.stage)
            // If the viewport's width is greater than its height while isInteractive2 is set, or
            // less while it is not, x and y are swapped.
            val mismatch = stage.isInteractive2 && viewport.x > viewport.y || !stage.isInteractive2 && viewport.x < viewport.y
            if (mismatch) {
                viewport = viewport.swapXY()
            }
        }
    }

    companion object {
        /**
         * Linear in speed until it caps at 1 near 18.92, which is 8^1.5 times 0.836.
         */
        fun ratio(speed: Float) = (speed / (8f.pow(1.5f) * 0.836f)).coerceAtMost(1f)
    }
}
