/*
 * Holds the shared state of one rendered landscape: the renderer, moment model and sound service
 * it is built from. It also holds the Fog, WeatherColors, ThunderModel and other helpers it
 * creates with itself as their context. Any part that changes something takes the single pending
 * LandscapeDelta from getDeltaForUpdate, which also invalidates the validator. When the validator
 * runs, validate() hands that delta out through changeEvent and starts a new one. Moment model
 * changes flow through onMomentModelChange, which refreshes thunder, weather colors and fog in a
 * fixed order. findColorTransform turns fog, flash and weather overlay colors into an eight-value
 * color transform for a layer at a distance.
 */
package landscape

import color.ColorUtil
import color.HslColor
import color.HslConverter
import app.seasonal.LampSource
import landscape2.Landscape
import landscape2.LandscapeBuilderRegistry
import app.core.Log2
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.thread.ControlledFunction
import rs.lib.mp.time.Moment
import app.sound.MathUtils
import app.sound.SoundManager
import app.sound.SoundPoolFactory
import app.text2.FontStyle
import app.landscape.ui2.PixiResourceScreen
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentDay
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.weather.MomentWeather

open class LandscapeContext(
        @JvmField val renderer: MpPixiRenderer,
        /**
         * Weather and time of the day to render.
         */
        @JvmField val momentModel: MomentModel,
        /**
         * Sound service.
         */
        @JvmField val soundManager: MathUtils) {

    var overlay: PixiResourceScreen? = null
    /**
     * Dispatches a delta event when pending changes are validated.
     */
    @JvmField
    val changeEvent: EventDispatcher
    private val lightChangeEvent: EventDispatcher
    @JvmField
    val moment: Moment
    @JvmField
    val weather: WeatherColors
    @JvmField
    val fog: Fog
    @JvmField
    val effects: ThunderModel
    val builderRegistry: LandscapeBuilderRegistry
    /** Builds the landscape of a photo from its URL; set when the locations are registered. */
    var photoLandscapeFactory: ((String) -> Landscape)? = null
    private var listener: ((Any?) -> Unit)? = null
    /**
     * Null between validations. getDeltaForUpdate creates it on demand and validate clears it.
     */
    private var pendingDelta: LandscapeDelta? = null
    @JvmField
    var frame = 0
    /**
     * Unique per instance within the process, taken from the companion counter in init.
     */
    private var id: Long = 0

    private var visibility = 0f
    private var stateId = 0
    @JvmField
    val particles: LampSource
    @JvmField
    var eggHunt: EggHuntModel
    /**
     * Landscape name, shown by toString().
     */
    @JvmField
    var name: String? = null
    lateinit var minBound: FontStyle
    lateinit var maxBound: FontStyle
    @JvmField
    var angle = 0f
    private var visible: Boolean = false
    /**
     * Set to 180 in init; windSign measures the wind direction against it.
     */
    private var windOffset: Float = 0.toFloat()
    private var busy = false
    @JvmField
    var enabled = false
    /** How the host shows the landscape; 4 covers the whole stage (as a wallpaper does). */
    @JvmField
    var mode = 0
    /** Set by a host that pans the view itself: the view widens by its parallax margin. */
    @JvmField
    var panCompensated = false
    /** Pixels at the bottom of the view that the host's controls cover. */
    @JvmField
    var bottomMarginPx = 0f
    private var maxBottomHeight = Float.MAX_VALUE
    private var maxBottomHeightPx = Int.MAX_VALUE

    /** Caps how much of the landscape's foot a bottom panel may cover: in stage units, and in whole pixels for bottomMarginPx. */
    fun setMaxBottomHeight(value: Float) { maxBottomHeight = value }
    fun getMaxBottomHeight(): Float = maxBottomHeight
    fun setMaxBottomHeightPx(value: Int) { maxBottomHeightPx = value }
    val bottomMarginCapPx: Int
        get() = maxBottomHeightPx
    private var locked: Boolean = false
    private var animated: Boolean = false
    /**
     * Clip mode.
     * Default is "clip"
     */
    @JvmField
    var clipMode: String
    /**
     * Scratch HSL value that findColorTransform reuses for the snow layers.
     */
    private var tint: HslColor
    @JvmField
    var lights: BackgroundController
    /**
     * Wraps validate(). getDeltaForUpdate invalidates it, and apply() asks it to run
     * asynchronously.
     */
    private val validator: ControlledFunction
    private var soundHandle: SoundManager? = null

    val pixiSurface: PixiStage
        get() = renderer.stage

    /** The frame ticker that the landscape's scripts run on. */
    val ticker: app.time.Ticker
        get() = renderer.ticker

    val weatherModel: MomentWeather
        get() = momentModel.weather

    /** The ground under the weather: WeatherMood asks whether it is wet. */
    val ground = Ground(this)

    val windSpeed: Float
        get() {
            // Prefers gust speed, then mean speed, then 0 when both are NaN. The sign from
            // windSign makes the result directional, and a missing direction leaves the speed
            // unsigned.
            var speed = weatherModel.wind.gustsSpeed.value
            if (speed.isNaN()) {
                speed = weatherModel.wind.speed.value
            }
            if (speed.isNaN()) {
                speed = 0f
            }
            val sign = windSign
            if (sign.isNaN()) {
                Log2.log("wind sign is missing")
                return speed
            }

            return speed * sign
        }

    val astro get() = momentModel.astro

    private val windSign: Float
        get() {
            val windDirection = weatherModel.wind.direction.value
            if (windDirection.isNaN()) {
                return Float.NaN
            }
            // With windOffset 180, direction 90 gives (90 - 180 + 360) % 360 - 180 = 90, so +1.
            // Direction 270 gives -90, so -1. Direction 0 gives exactly 0 and counts as +1.
            return if ((windDirection - windOffset + 360) % 360 - 180 >= 0) 1f else -1f
        }

    init {
        changeEvent = EventDispatcher()
        lightChangeEvent = EventDispatcher()

        this.moment = momentModel.moment

        // Fog, WeatherColors, ThunderModel and LampSource receive this while init is still
        // running. Fields assigned further down, such as lights and validator, are not yet set
        // when their constructors run.
        weather = WeatherColors(this)
        fog = Fog(this)
        effects = ThunderModel(this)
        builderRegistry = LandscapeBuilderRegistry()
        particles = LampSource(this)
        eggHunt = EggHuntModel(null)

        visible = true
        windOffset = 180f
        clipMode = "clip"
        tint = HslColor()
        lights = BackgroundController(this)
        animated = true

        validator = ControlledFunction(::validate, "LandscapeContext.validate()")

        // Pre-increment, so the first instance gets id 1.
        id = ++instanceCounter

        soundHandle = SoundPoolFactory.createPool(soundManager)

        momentModel.onChange.add(::onMomentModelChange)

        // Runs the change handler once with an all-delta, so colors, fog and a first pending delta
        // exist right away. The validator is created above, so the handler's getDeltaForUpdate can
        // invalidate it. Nothing happens if the location has no info yet.
        val momentDelta = MomentModelDelta()
        momentDelta.all = true
        val event = DeltaEvent(Event.changeType(), momentDelta)
        onMomentModelChange(event)

        renderer.frameTimer.start()
    }

    private fun validate() {
        val outDelta = this.pendingDelta

        // A run with nothing pending only logs.
        if (outDelta == null) {
            Log2.log("LandscapeContext.validate(), delta is null")
            return
        }

        checkNotNull(outDelta)

        outDelta.landscape = this

        // Cleared before dispatch. Listeners that report further changes therefore get a fresh
        // delta and a new validation instead of editing the one being delivered.
        pendingDelta = null

        val event = DeltaEvent(Event.changeType(), outDelta)
        changeEvent.dispatch(event)
    }

    private fun onMomentModelChange(e: DeltaEvent?) {
        // Without location info nothing is recomputed and no delta is taken.
        if (momentModel.location.info == null) return

        // Order matters. The thunder tick comes before clearCache because the cached color reads
        // flash state. The cache is cleared before fog.updateFogColor, which reads
        // weather.cachedColor. The fog color is set before fog.update, whose sky color blends over
        // it.
        effects.onTickEvent(null)
        weather.clearCache()
        fog.updateFogColor()
        weather.update()
        fog.update()

        // The event must be a non-null DeltaEvent carrying a MomentModelDelta; anything else
        // throws here.
        val momentDelta = (e as DeltaEvent).delta as MomentModelDelta

        val delta = getDeltaForUpdate()

        // The all flag is copied but never cleared, so an all already set on the pending delta
        // stays set.
        if (momentDelta.all) {
            delta.all = true
        }

        delta.momentDelta = momentDelta
        delta.weather = momentDelta.weather
        delta.day = momentDelta.day
    }

    /**
     * Every call invalidates the validator, even when the delta already exists, so every reporter
     * schedules a validation. All callers before the next validate() share one delta.
     */
    fun getDeltaForUpdate(): LandscapeDelta {
        var star = this.pendingDelta
        if (star == null) {
            star = LandscapeDelta()
            this.pendingDelta = star
        }
        validator.invalidate()
        return star
    }

    /**
     * Writes visible, which isVisible reads, not the enabled field. Only a real change marks the
     * whole delta.
     */
    fun setEnabled(value: Boolean) {
        if (visible == value) {
            return
        }

        visible = value

        val delta = getDeltaForUpdate()
        delta.all = true
    }

    fun getStateId(): Int {
        return stateId
    }

    fun setStateId(value: Int) {
        this.stateId = value
    }

    fun isLocked(): Boolean {
        return locked
    }

    fun setLocked(value: Boolean) {
        if (locked == value) {
            return
        }

        locked = value

        this.getDeltaForUpdate().all = true
    }

    fun getLocation(): Location {
        return momentModel.location
    }

    /** True when the device has a gyroscope for the view to follow. */
    fun isGyroAvailable(): Boolean = (app.core.ActivityProvider.context.getSystemService(android.content.Context.SENSOR_SERVICE) as? android.hardware.SensorManager)?.getDefaultSensor(android.hardware.Sensor.TYPE_GYROSCOPE) != null

    /** The user's parallax setting, unless a screen has set it for this context. */
    fun isParallaxEnabled(): Boolean = parallaxOverride ?: yo.lib.mp.model.options.GeneralOptions.parallax.isEnabled

    private var parallaxOverride: Boolean? = null

    /** Sets parallax on or off for this context (an editor turns it off while it runs). */
    fun setParallaxEnabled(value: Boolean) {
        parallaxOverride = value
    }

    fun getLightChangeEvent(): EventDispatcher {
        return lightChangeEvent
    }

    fun getListener(): ((Any?) -> Unit)? {
        return listener
    }

    fun setLightSource(value: ((Any?) -> Unit)?) {
        listener = value
    }

    fun isPanCompensated(): Boolean = panCompensated

    fun bottomMargin(): Float = bottomMarginPx

    fun isBusy(): Boolean {
        return busy
    }

    /**
     * Stores the value in busy. On a change it notifies lightChangeEvent with no payload, switches
     * the frame timer's busy mode, and disables thunder effects while busy.
     */
    fun setParticlesVisible(value: Boolean) {
        if (busy == value) {
            return
        }

        busy = value

        lightChangeEvent.dispatch(null)

        renderer.frameTimer.setBusy(value)
        effects.setEnabled(!value)
    }

    fun isVisible(): Boolean {
        return visible
    }

    fun getVisibility(): Float {
        return visibility
    }

    fun setVisibility(value: Float) {
        if (visibility == value) return

        visibility = value
        this.getDeltaForUpdate().all = true
    }

    val day: MomentDay
        /**
         * The JvmName keeps this getter from clashing with getDay() on the JVM, where both would
         * be named getDay; the same holds for location below.
         */
        @JvmName("dayValue") get() = getDay()

    val location: Location
        @JvmName("locationValue") get() = getLocation()

    fun getDay(): MomentDay {
        return momentModel.day
    }

    fun getSoundHandle(): SoundManager? {
        return soundHandle
    }

    fun isAnimated(): Boolean {
        return animated
    }

    fun setAnimated(value: Boolean) {
        if (animated == value) {
            return
        }

        animated = value
        // An animation toggle marks isApplied rather than all or light.
        getDeltaForUpdate().isApplied = true
    }

    override fun toString(): String {
        return super.toString() + ", name=" + name
    }

    /**
     * Applies the moment model first, so its change handler can fill the pending delta, then asks
     * the validator to dispatch asynchronously.
     */
    fun apply() {
        momentModel.apply()
        validator.callAsync()
    }

    open fun dispose() {
        // The sound pool is released once and nulled, so a later call skips it. The change handler
        // is then passed to onChange.remove before the helpers are disposed.
        if (soundHandle != null) {
            soundHandle!!.dispose()
            soundHandle = null
        }

        validator.dispose()

        momentModel.onChange.remove(::onMomentModelChange)
        effects.dispose()
        fog.reset()
        weather.reset()
        particles.dispose()
    }

    /**
     * Writes the color transform for a layer at the given distance into [v].
     * A tint other than white is multiplied with the weather overlay color.
     */
    /** [findColorTransform] in the form the parts call it; a null layer is the ground. */
    fun renderLayer(v: FloatArray, distance: Float, layer: String? = "ground") {
        findColorTransform(v, distance, layer ?: "ground")
    }

    fun computeColorTransform(v: FloatArray, distance: Float, layer: String = "ground") = findColorTransform(v, distance, layer)

    fun updateColorTransform(v: FloatArray, distance: Float, layer: String? = "ground") = renderLayer(v, distance, layer)

    fun findColorTransform(v: FloatArray, distance: Float, layer: String = "ground", tintColor: Int = 0xffffff) {
        val sky = weatherModel.sky
        val overcastTransitionPhase = sky.getOvercastTransitionPhase()
        var fogColorWithAlpha = fog.getSkyColorArgb(distance)
        var airColor = 0xffffff
        val shouldApplyEffects = effects.isActive()

        // During a thunder flash the overlay stays white and no layer gets the weather tint. The
        // sky color's own alpha is folded into a white mix. The final alpha is the larger of that
        // alpha and the flash alpha, so 0.3 and 0.7 give 0.7.
        if (shouldApplyEffects) {
            val distanceFactor = effects.getFlashAlpha()
            val skyX = ((fogColorWithAlpha shr 24) and 0xff) / 255f

            fogColorWithAlpha = ColorUtil.withAlpha(
                ColorUtil.applyAlphaCover(0xffffff, skyX, fogColorWithAlpha and 0xffffff),
                Math.max(skyX, distanceFactor)
            )
        } else if (layer != "light") {
            // the "light" layer is not tinted
            airColor = if ((tintColor == 0xffffff)) weather.overlayColor else ColorUtil.multiplyColors(tintColor, weather.overlayColor)
            if (layer == "air_snow") {
                // air_snow has its lightness multiplied by 2.5, capped at 1, and its saturation
                // removed. Lightness 0.3 becomes a 0.75 grey, and 0.4 or more becomes white.
                val hsl = HslConverter.toHsl(airColor, tint)
                tint = hsl
                hsl.lightness = Math.min(1f, (hsl.lightness * 2.5f))
                tint.saturation = 0f
                airColor = HslConverter.toRgb(tint)
            } else if ("snow" == layer) {
                // snow keeps its lightness (factor 1). It is then blended, by overcast phase,
                // between the HSL round trip and the raw overlay color.
                val hsl = HslConverter.toHsl(airColor, tint)
                tint = hsl
                hsl.lightness = Math.min(1f, (hsl.lightness * 1f))
                airColor = ColorUtil.interpolateColor(HslConverter.toRgb(tint), airColor, overcastTransitionPhase)
            }
        }
        writeColorPair(v, airColor, fogColorWithAlpha)
    }

    fun onDayChanged() {
        // fog.updateFogColor runs here and again inside fog.onDayChanged. The weather cache is
        // cleared in between, so the second run reads a freshly computed cached color.
        fog.updateFogColor()
        weather.invalidate()
        fog.onDayChanged()
    }

    companion object {
        private var instanceCounter: Long = 0

        // writes the overlay color and the sky color into a color transform array
        private fun writeColorPair(out: FloatArray, overlayColor: Int, skyColor: Int, alpha: Float = 1f) {
            val skyAlpha = (skyColor shr 24 and 0xff) / 256.toFloat() * alpha
            val overlayScale: Float = (1 - skyAlpha) * alpha / 256.toFloat()
            out[0] = ((overlayColor shr 16) and 0xff) * overlayScale
            out[1] = (overlayColor shr 8 and 0xff) * overlayScale
            out[2] = (overlayColor and 0xff) * overlayScale
            out[3] = alpha
            val skyScale = skyAlpha / 255.toFloat()
            out[4] = ((skyColor shr 16) and 0xff) * skyScale
            out[5] = (skyColor shr 8 and 0xff) * skyScale
            out[6] = (skyColor and 0xff) * skyScale
            out[7] = 0f
        }
    }

}
