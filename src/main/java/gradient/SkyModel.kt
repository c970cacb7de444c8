/*
 * Holds the sky's view state (size, scale, visibility, white alpha) and derives from it the sun
 * and moon screen positions, the sun color and an elevation-dependent sky gradient covered by
 * mist. Setters and the landscape listener record what changed into a lazily created
 * pending-changes object, and each read of pendingChanges invalidates validateThread. update calls
 * validateThread asynchronously; validate then dispatches the collected changes once, as a
 * DeltaEvent on changeEvent, and clears them. The gradient stays cached until the listener drops
 * it on astro, weather or air changes. Positions are computed in unscaled units, and the scaled
 * variants multiply them by scale.
 */
package gradient

import animator.Animator
import animator.PropertyAccessor
import app.time.IsoDateUtils
import app.time.TimeUtils
import color.AlphaColor
import color.ColorUtil
import app.gradient.GradientUtil
import app.gradient.GradientControlPoint
import app.core.DebugFlags
import app.core.Log2
import gl.particles.Vector2
import interpolation.LinearInterpolator2
import interpolation.Point2
import java.util.Calendar
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import landscape.LandscapeContext
import landscape.LandscapeDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.thread.ControlledFunction
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta

class SkyModel(val landscapeContext: LandscapeContext) {
    companion object {
        /** A mist or cover alpha as a blend weight: held within 0 to 1. */
        @JvmStatic
        fun alphaFor(alpha: Float): Float = max(0f, min(1f, alpha))

        /**
         * The listener calls this with null to drop the cache, which forces gradientPoints to
         * rebuild on its next read.
         */
        private fun setGradientCache(model: SkyModel, gradient: ArrayList<GradientControlPoint>?) {
            model.cachedGradient = gradient
        }

        private fun updateSunState(model: SkyModel) {
            model.updateSunMoonState()
        }

        private fun validate(model: SkyModel) {
            model.validate()
        }

        /**
         * Exponential curve, clamped to [0, 1].
         */
        fun getGlowAlpha(al: Float): Float {
            // Example: al 0 gives exp(-0.2) * 0.045529 ≈ 0.037, and al 1 gives exp(3.0894) *
            // 0.045529 ≈ 1.0. From about al 1 upward the clamp holds the value at 1.
            val x = al * 3.2894 - 0.2
            return min(1.0f, max(0.0f, exp(x).toFloat() * 0.045529f))
        }
    }

    /**
     * Handed to ControlledFunction, so that the controlled run reaches the private validate
     * through the companion.
     */
    private class ValidateRef(private val receiver: SkyModel) : Function0<Unit> {
        override fun invoke() {
            validate(receiver)
        }
    }

    /**
     * Lets the Animator drive whiteAlpha. Writes go through setWhiteAlpha, so each animated step
     * that changes the value flags showAll.
     */
    class WhiteAlphaProperty : PropertyAccessor<SkyModel, Float>("whiteAlpha") {

        override fun get(ob: SkyModel): Float {
            return getWhiteAlphaValue(ob)
        }

        override fun set(ob: SkyModel, value: Float) {
            setWhiteAlphaValue(ob, value)
        }

        fun getWhiteAlphaValue(ob: SkyModel): Float {
            return ob.whiteAlpha

        }

        fun setWhiteAlphaValue(ob: SkyModel, value: Float) {
            ob.setWhiteAlpha(value)
        }
    }

    val changeEvent = EventDispatcher()
    var width = -1f
        private set

    var height = -1f
        private set

    var brightness = Float.NaN

    var isVisible = true
        private set

    var enabled = true

    var whiteAlpha = 1f
        private set

    val whiteAlphaProperty: Animator = Animator.create<SkyModel?>(this, WhiteAlphaProperty())
    var momentModel: MomentModel = landscapeContext.momentModel
    private var pendingChangesBacking: SkyDebugInfo? = null
    /**
     * Runs validate. Every pendingChanges read invalidates it, and update triggers it.
     */
    private var validateThread = ControlledFunction(ValidateRef(this), "SkyModel.validate()")
    private var cachedGradient: ArrayList<GradientControlPoint>? = null
    /**
     * NaN means no override. When set, getSunXForAzimuth2 spreads azimuth over this width,
     * centered in the view, instead of over the full width.
     */
    private var verticalOverride = Float.NaN
    val mistCover = SkyMistCover(this)
    /**
     * Elevation in degrees that maps to the top of the sun's path. updateSunMoonState sets it from
     * the noon sun elevation, with a floor of 10.
     */
    private var sunVerticalAngleRange = 40f
    /**
     * Four-point scratch curve; getSunYForElevation overwrites its x and y values on every call.
     */
    private val curve: LinearInterpolator2 = LinearInterpolator2(
        arrayOf(
            Point2(0f, 0f),
            Point2(0f, 0f),
            Point2(0f, 0f),
            Point2(0f, 0f)
        )
    )

    /**
     * Created on first access and kept until validate dispatches it. Any read, even one that only
     * sets a flag, invalidates validateThread.
     */
    val pendingChanges: SkyDebugInfo
        get() {
            var changes = pendingChangesBacking
            if (changes == null) {
                changes = SkyDebugInfo()
                pendingChangesBacking = changes
            }
            validateThread.invalidate()
            return changes
        }

    val isActive: Boolean
        get() {
            return active
        }

    val isOvercast: Boolean
        get() {
            // Only a completed overcast transition counts; any phase below 1 is not overcast.
            return momentModel.weather.sky.getOvercastTransitionPhase() == 1f
        }

    val isNight: Boolean
        get() {
            val overcast: Boolean = isOvercast
            if (overcast) return false
            // Elevation -6 marks civil twilight; despite the name this is true at or above it, and
            // its readers (SunBox, GlowView, RainbowBox) take true as daytime.
            return this.sunElevation >= -6f
        }

    val sunElevation: Float
        get() {
            return momentModel.astro.sunMoonState.sun.elevation.toFloat()
        }

    val sunElevationRatio: Float
        get() {
            // mapElevation is applied against maxSunSpan 20, so for elevations up to 90 the result
            // stays within 0..20.
            return mapElevation(momentModel.astro.sunMoonState.moon.elevation, this.maxSunSpan).toFloat()
        }

    val sunGlowSize: Float
        get() {
            val h = this.sunElevationRatio
            return (brightnessCurve.valueAt(h) as Float) * 64f
        }

    val sunHeightFactor: Float
        get() {
            val elevation: Float = this.sunElevation
            return this.getCurveHeight(elevation)
        }

    val temperatureColor: Int
        get() {
            return colorTemperatureCurve.valueAt(sunElevation) as Int
        }

    /**
     * The renderer thread check runs before the cache test, so cached reads are checked too.
     */
    val gradientPoints: ArrayList<GradientControlPoint>
        get() {
            this.landscapeContext.renderer.threadController.checkThread()
            val cached = cachedGradient
            if (cached != null) return cached

            this.landscapeContext.renderer.threadController.checkThread()

            val sunElevation: Float = momentModel.astro.sunMoonState.sun.elevation.toFloat()
            // Each control point's color is then replaced in place by the mist-covered color and
            // the list is cached, so later reads share this same list.
            val result = colorGradient.valueAt(sunElevation) as ArrayList<GradientControlPoint>

            // cover the sky colors with the mist gradient
            val fogGradient = mistCover.getGradientPoints()
            if (fogGradient != null) {
                for (c in result) {
                    var effectiveRatio = c.ratio
                    val cover = scratchColor
                    GradientUtil.getLinearAlphaColor(fogGradient, effectiveRatio, cover)
                    // The mist color at the control point's own ratio is laid over the sky color,
                    // using the mist alpha as the cover weight.
                    c.color = ColorUtil.applyAlphaCover(c.color, cover.alpha, cover.color)
                }
            }

            cachedGradient = result
            return result
        }


    /**
     * When set, getSunPosition copies this instead of computing; computeSunPoint uses
     * cachedMoonPosition the same way.
     */
    var cachedSunPosition: Vector2? = null

    var cachedMoonPosition: Vector2? = null


    private fun getSunXForAzimuth2(az: Float): Float {
        if (width.isNaN()) {
            Log2.log("getSunXForAzimuth(), getWidth() is undefined")
            return Float.NaN
        }
        val info: LocationInfo? = this.momentModel.location.info
        if (info == null) {
            Log2.log("getSunXForAzimuth(), Location.info missing")
            return Float.NaN
        }
        // At latitude 0 or below, the azimuth is rotated by 180 degrees before it is mapped to x.
        val northEastToWest: Float =
            if (info.earthPosition.latitude > 0) az else ((az + 180) % 360)
        var useViewportWidth: Float = this.width
        if (!verticalOverride.isNaN()) {
            useViewportWidth = this.verticalOverride
        }
        // Example: width 720, no override and azimuth 90 give 720 * 90 / 360 = 180. With override
        // 360 the result is (720 - 360) / 2 + 360 * 0.25 = 270.
        return (this.width - useViewportWidth) / 2 + useViewportWidth * (northEastToWest / 360f)
    }

    private fun setSunVerticalAngleRange(r: Float) {
        // Values outside 1..90 are logged and ignored, so the previous range is kept.
        if (r < 1f || r > 90f) {
            Log2.log("ClassicSkyPart, sunVerticalAngleRange.set(), the angle is invalid, angle=${r}")
            return
        }
        sunVerticalAngleRange = r
    }

    private fun getCurveHeight(elevation: Float): Float {
        val value: Float = heightCurve.valueAt(elevation) as Float
        return value * 66f
    }

    private fun getSunYForElevation(elevation: Double): Float {
        val h = landscapeContext.renderer.getViewHeight()
        // Topmost y the sun may reach: the smaller of the view height in unscaled units and a
        // point 132 above the sky bottom.
        val min = Math.min(h / scale, this.height - 132f)
        val curveHeight: Float = getCurveHeight(-0.8333333f)
        val horizonY = this.height + curveHeight / 2
        val angleRange = sunVerticalAngleRange
        // The curve points are: elevation -0.8333 at horizonY, which lies half the horizon curve
        // height below the bottom; 0 at the bottom; 8 degrees at 66 above the bottom; and
        // sunVerticalAngleRange at the top y, min.
        curve.xVector.set(0, -0.8333333f)
        curve.yVector.set(0, horizonY)
        curve.xVector.set(1, 0.0f)
        curve.yVector.set(1, this.height)
        curve.xVector.set(2, 8.0f)
        curve.yVector.set(2, this.height - 66)
        curve.xVector.set(3, angleRange)
        curve.yVector.set(3, min)
        val threshold = (-0.8333333f).toDouble()
        if (elevation < threshold) {
            // below the first curve point the position is extrapolated linearly
            return (horizonY - (elevation - threshold) * (horizonY - min) / (angleRange - -0.8333333f)).toFloat()
        }
        return curve.valueAt(elevation.toFloat()) as Float
    }

    private fun updateSunMoonState() {
        val location = landscapeContext.location
        val sunMoonStateComputer = location.sunMoonStateComputer
        val moment = momentModel.moment
        val dayStart: Long = moment.dayStart
        // Uses noon of the moment's day, converted to the moment's time zone, so the range follows
        // the day's midday sun height rather than the current time.
        val calendar = IsoDateUtils.currentCalendar()
        calendar.timeInMillis = dayStart
        calendar.set(Calendar.HOUR_OF_DAY, 12)
        val time =
            TimeUtils.toZoneTime(calendar.timeInMillis, moment.timeZone)
        sunMoonStateComputer.setTime(time)
        // Without location info, the computer's time is set but the range is left unchanged.
        val info = location.info ?: return
        val position = sunMoonStateComputer.topocentricPosition(
            info.earthPosition
        )
        // Example: a noon elevation of 62 gives a range of 62, while an elevation of 4 or below
        // gives 10.
        setSunVerticalAngleRange(max(10f, position.elevation.toFloat()))
        if (sunVerticalAngleRange < 10) {
            setSunVerticalAngleRange(10f)
        }
    }

    private fun validate() {
        // Nothing is sent when no change has been recorded since the last dispatch.
        val m = pendingChangesBacking
        if (m == null) return
        val event: DataEvent = DeltaEvent(Event.changeType(), m)
        // Cleared before dispatch, so a listener that records new changes gets a fresh pending
        // object and a fresh invalidation.
        pendingChangesBacking = null
        changeEvent.dispatch(event)
    }

    private fun mapElevation(elevation: Double, span: Float): Double {
        var elevation = elevation
        if (elevation > 90) {
            Log2.log("elevation > 90, value=${elevation}")
            elevation = 90.0
        }
        // the upper quarter of the span is compressed to fit elevations up to 90 degrees
        val parts = 4f
        val threshold = span * 3 / parts
        val rest = span * 1 / parts
        if (elevation > threshold) {
            // Example with span 20: threshold 15 and rest 5. Elevation 52.5 gives 15 + 5 * 37.5 /
            // 75 = 17.5, 90 gives 20, and 10 stays 10.
            return threshold + rest * (elevation - threshold) / (90.0f - threshold)
        }
        return elevation
    }

    private fun getAzimuthOffset(azimuth: Double): Float {
        val info = momentModel.location.info ?: throw IllegalStateException("Required value was null.")
        // Same hemisphere rule as getSunXForAzimuth2, but always over the full width and without
        // the override. It throws when location info is missing.
        val offset: Double =
            if (info.earthPosition.latitude > 0) this.width.toDouble() * azimuth / 360.0 // Northern hemisphere
            else {
                this.width.toDouble() * ((azimuth + 180.0) % 360.0) / 360.0
            }
        return offset.toFloat()
    }


    /**
     * Fills p with the unscaled sun position; a cached position, if set, takes precedence over the
     * astro data.
     */
    fun getSunPosition(p: Vector2): Vector2 {
        val cached = this.cachedSunPosition
        if (cached != null) {
            p.coords[0] = cached.coords[0]
            p.coords[1] = cached.coords[1]
            return p
        }
        val azimuth: Double = momentModel.astro.sunMoonState.sun.azimuth
        val elevation: Double = this.sunElevation.toDouble()
        val x = this.getSunXForAzimuth2(azimuth.toFloat())
        p.coords[0] = x
        val y = this.getSunYForElevation(elevation)
        p.coords[1] = y
        return p
    }

    fun getSunY(ratio: Double): Float {
        val top: Float = landscapeContext.renderer.getViewHeight() / scale + 33f
        val range: Double = Math.max(132f, this.height - top).toDouble()
        // Example: height 600 and view height / scale 200 give top 233 and range 367, so ratio 10
        // of span 20 puts y at 600 - 183.5 = 416.5. The range never drops below 132.
        val offset = ratio / this.maxSunSpan * range
        return this.height - offset.toFloat()
    }


    fun markChanged() {
        // Reading pendingChanges here also invalidates validateThread, so the mist flag reaches
        // listeners on the next validate.
        pendingChanges.mist = true
    }

    /**
     * Same flow as getSunPosition, but it takes the moon's azimuth and sunElevationRatio through
     * getAzimuthOffset and getSunY. cachedMoonPosition overrides the result when set.
     */
    fun computeSunPoint(p: Vector2): Vector2 {
        val cached = this.cachedMoonPosition
        if (cached != null) {
            p.coords[0] = cached.coords[0]
            p.coords[1] = cached.coords[1]
            return p
        }
        val az: Double = momentModel.astro.sunMoonState.moon.azimuth
        val ratio = this.sunElevationRatio
        val x = this.getAzimuthOffset(az)
        p.coords[0] = x
        val y = this.getSunY(ratio.toDouble())
        p.coords[1] = y
        return p
    }

    fun getScaledSunPoint(p: Vector2): Vector2 {
        // Fills p in unscaled units, then multiplies both coordinates by scale in place.
        this.computeSunPoint(p)
        val x = p.coords[0] * scale
        p.coords[0] = x
        val y = p.coords[1] * scale
        p.coords[1] = y
        return p
    }

    fun getSunPositionScaled(p: Vector2): Vector2 {
        this.getSunPosition(p)
        val x = p.coords[0] * scale
        p.coords[0] = x
        val y = p.coords[1] * scale
        p.coords[1] = y
        return p
    }


    fun getSunColor(): Int {
        return getAlphaColorForSun(getSunY(this.sunElevationRatio.toDouble()))
    }

    fun getAlphaColorForSun(y: Float): Int {
        if (height == 0f) return 0xffffff
        // Example: height 500 and y 250 give ratio 0.5, which becomes gradient ratio 127.5. A y
        // above the top or below the bottom clamps to 0 or 255.
        var ratio = y / height
        if (ratio < 0) {
            ratio = 0f
        } else if (ratio > 1) {
            ratio = 1.0f
        }
        ratio *= 255.0f
        // Reads or builds the cached mist-covered gradient, so the renderer thread check applies
        // here too. The result is written into the shared scratchColor.
        val gradient = gradientPoints
        val result = scratchColor
        val alpha = GradientUtil.getLinearAlphaColor(gradient, ratio, result) ?: run {
            Log2.log("alphaColor is null")
            return 0xffffff
        }
        return alpha.color
    }

    var pointX = 0f
        private set
    var pointY = 0f
        private set

    fun setPoint(x: Float, y: Float) {
        // Unchanged values record nothing; a change flags enabled in the pending changes.
        if (this.pointX == x && this.pointY == y) {
            return
        }
        this.pointX = x
        this.pointY = y
        pendingChanges.setEnabled(true)
    }


    fun setScale(value: Float) {
        // An equal value records nothing; a change flags size.
        if (this.scale == value) return
        this.scale = value
        pendingChanges.size = true
    }

    var scale = 1f
        private set

    /** Size of the sun's disc for this view, in units of the 66 px sun sprite; set by the view. */
    var sunDiameter = 1f


    fun setVisible(visible: Boolean) {
        if (this.isVisible == visible) {
            return
        }
        this.isVisible = visible
        pendingChanges.showAll = true

    }

    fun setSize(width: Float, height: Float) {
        // A NaN or non-positive width is always rejected. The matching height check returns early
        // only when DebugFlags.debug is on.
        if (width.isNaN() || width <= 0) {
            Log2.logWith("SkyModel.setSize(), unexpected width", "width=$width")
            return
        }
        if ((height.isNaN() || height <= 0) && DebugFlags.debug) {
            Log2.logWith("SkyModel.setSize(), unexpected height", "height=$height")
            return
        }
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height
        pendingChanges.size = true
        // A resize also drops the mist gradient so it is rebuilt, which flags mist as well.
        mistCover.invalidate()
    }

    fun setSunHeightOverride(value: Float) {
        // Only stored; no pending change is recorded, so the new value shows up on the next sun x
        // computation.
        if (this.verticalOverride == value) return
        this.verticalOverride = value
    }


    fun setWhiteAlpha(value: Float) {
        if (this.whiteAlpha == value) return
        this.whiteAlpha = value
        pendingChanges.showAll = true
    }

    fun update() {
        validateThread.callAsync()
    }

    fun dispose() {
        // Removes this model's landscape listener and, through the mist cover, that cover's
        // listener. It also stops a running white alpha animation.
        landscapeContext.changeEvent.remove(landscapeListener)
        mistCover.dispose()
        if (whiteAlphaProperty.isPlaying) {
            whiteAlphaProperty.stop()
        }

    }

    /**
     * Span in mapped elevation units. sunElevationRatio maps into it, and getSunY divides by it.
     */
    private val maxSunSpan = 20f

    /**
     * Color of the sky gradient at the given ratio in 0..255.
     */
    fun getGradientColor(ratio: Int): Int {
        if (ratio < 0 || ratio > 255) throw RuntimeException("ratio is out of range, ratio=" + ratio)
        val c = gradientPoints
        val n = c.size
        var prev: GradientControlPoint? = null
        for (j in 0 until n) {
            val p = c[j]
            // Points are walked in list order, and the first one at or past ratio ends the walk.
            // Example: neighbours at 0 and 255 with ratio 51 give a fraction of 0.2 of the way
            // between their colors.
            if (ratio <= p.ratio) {
                if (prev == null) {
                    return p.color
                }
                val fraction = (ratio - prev.ratio) / (p.ratio - prev.ratio)
                val from = prev.color
                val to = p.color
                return ColorUtil.interpolateColor(from, to, fraction)
            }
            prev = p
        }
        // Reached when ratio lies past the last point or the list is empty.
        return -0x1 // white
    }

    var alphaLevel = 1f
        private set

    var horizonOffset = 0f
        private set

    private var active = true

    var dayColor = 0x00e0e0e0
        private set

    var nightColor = 0x009daab2
        private set

    private val scratchColor = AlphaColor()

    private val heightCurve: EveningGradient = EveningGradient()
    private val colorTemperatureCurve: TemperatureColorTrack = TemperatureColorTrack()

    private val brightnessCurve: DayGradient = DayGradient()

    private val colorGradient: KeyframeTrackSky = KeyframeTrackSky()

    /**
     * Turns landscape deltas into pending changes and gradient cache drops. Sun state is
     * recomputed only for full, whole-moment, day, or location all or switched changes.
     */
    private val landscapeListener = object : ObjectEventListener<DataEvent> {
        override fun onEvent(value: DataEvent) {
            val delta: LandscapeDelta = value.data as LandscapeDelta
            val changes = this@SkyModel.pendingChanges
            // Every delta is recorded, so even deltas that trigger nothing else still invalidate
            // validateThread and reach changeEvent listeners.
            changes.contextDelta = delta
            val momentDelta: MomentModelDelta? = delta.momentDelta
            if (delta.all || (momentDelta != null && momentDelta.astro)) {
                setGradientCache(this@SkyModel, null)
            }
            val weather: Boolean = delta.weather
            if (weather || delta.air) {
                changes.mist = true
                setGradientCache(this@SkyModel, null)
            }
            // Returns early unless the change is full, a whole-moment change, a day change, or a
            // location change that is full or switched.
            if (!delta.all && !(momentDelta != null && momentDelta.all) && !delta.day) {
                val location: LocationDelta? = momentDelta?.location
                var all = location != null && location.all
                if (!all) {
                    all = location != null && location.switched
                    if (!all) return
                }
            }
            updateSunState(this@SkyModel)
        }
    }

    /**
     * Kotlin runs initializers top to bottom, so landscapeListener and the mist cover already
     * exist here. Sun state is computed before the listener starts receiving deltas.
     */
    init {
        updateSunMoonState()
        landscapeContext.changeEvent.add(landscapeListener)
    }
}
