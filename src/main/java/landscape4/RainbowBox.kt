/*
 * Shows a rainbow arc over the sky when the weather model has a temperature from 5 to 25,
 * precipitation is expected for the day, the view is visible, and a random draw seeded by location
 * and hour falls under 0.10. render decides whether the arc should show, creates it lazily and
 * calls setRaining, which registers tickListener to fade opacity toward 1 or 0.
 * precipitationExpected is cached from hasPrecipitationNow and is refreshed only on activation or
 * on weather-related deltas. updateSpriteState turns opacity, sun elevation, overcast and fog into
 * the sprite alpha.
 */
package landscape4

import app.scene.WeatherStage
import app.sky.Sky
import app.sky.SkyPart
import app.time.TimeUtils
import math.MathUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener
import kotlin.math.acos
import kotlin.random.Random
import gradient.SkyDebugInfo
import yo.lib.mp.model.location.LocationId

class RainbowBox(sky: Sky) : SkyPart(sky) {
    /**
     * Direction of the fade: true fades in and false fades out. render also clears it directly
     * when it hides the arc.
     */
    private var raining = false
    private var opacity = 0f
    /**
     * Keeps tickListener from being registered twice. It is cleared whenever the listener is
     * removed.
     */
    private var listening = false
    private lateinit var randomGenerator: Random
    private var rainbowSprite: RainbowArc? = null
    private var yOffset = 0f
    /**
     * dayStart at the time of the last layout, so the layout is redone when the day changes in
     * live mode.
     */
    private var lastUpdateTime: Long = 0
    private var precipitationExpected = false
    /**
     * Set by layoutSprite and multiplied into the alpha on every update.
     */
    private var alphaScale = 1f

    private val tickListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            val dt = context.renderer.ticker.delta
            var removeListener = false
            if (raining) {
                // Fades at 0.001 per unit of ticker delta, so a full fade takes 1000 units. For
                // example, a dt of 16 adds 0.016.
                opacity += dt * 0.001f
                if (opacity > 1f) {
                    opacity = 1f
                    removeListener = true
                }
            } else {
                opacity -= dt * 0.001f
                if (opacity < 0f) {
                    opacity = 0f
                    // The sprite is hidden only once it has fully faded out, so the fade-out stays
                    // visible until it ends.
                    checkNotNull(rainbowSprite).isVisible = false
                    removeListener = true
                }
            }
            updateSpriteState()
            if (removeListener) {
                listening = false
                // After this, no ticks arrive until setRaining registers the listener again.
                context.renderer.ticker.tickEvent.removeListener(this)
            }
        }
    }

    companion object {
        private const val RADIUS = 350f
        private const val RADIUS_VARIATION = 200f
    }

    /**
     * Current weather counts only when the moment is within the cached day. Otherwise the forecast
     * points from sunrise through sunset are scanned.
     */
    private fun hasPrecipitationNow(): Boolean {
        val weather = context.location.weather
        weather.current.let { current ->
            if (context.moment.isWithinCachedDay && current.have() && current.weather.sky.precipitation.isPrecipitation()) return true
        }
        val forecast = weather.forecast
        if (!forecast.have()) return false
        val sunRiseSetTime = context.momentModel.day.sunRiseSetTime
        val riseHours = sunRiseSetTime.riseHours
        val setHours = sunRiseSetTime.setHours
        val moment = context.moment
        val timeZone = moment.timeZone
        val gmtA = TimeUtils.shiftByTimeZone(TimeUtils.toGmtAtHour(moment.dayStart, riseHours.toFloat()), timeZone)
        val gmtB = TimeUtils.shiftByTimeZone(TimeUtils.toGmtAtHour(moment.dayStart, setHours.toFloat()), timeZone)
        val intervals = forecast.forecastIntervals
        var startIndex = forecast.findForecastPointIndexForGmt(gmtA)
        // If sunrise falls outside the forecast, the scan starts at 0. If sunset is not found,
        // endIndex is -1+1 = 0 and nothing is scanned. Indices 3 and 7 scan intervals 3 to 7
        // inclusive.
        if (startIndex == -1) startIndex = 0
        val endIndex = forecast.findForecastPointIndexForGmt(gmtB) + 1
        for (i in startIndex until endIndex) {
            val wi = intervals[i]
            val pw = wi.weather
            if (pw.sky.precipitation.isPrecipitation()) return true
        }
        return false
    }

    private fun layoutSprite(arc: RainbowArc) {
        // Uses the global Random rather than randomGenerator, so the layout is not reproducible
        // per location. The radius falls in 350 to 550.
        val radius = RADIUS + Random.nextFloat() * RADIUS_VARIATION
        val xAngle = (Random.nextFloat() * 0.6).toFloat()
        // The horizontal offset is up to 0.6 of the width on either side of centre, with the side
        // chosen by a coin flip.
        val xFactor = if (Random.nextFloat() < 0.5) -xAngle else xAngle
        val w = width
        arc.setRadius(radius)
        val x = radius - 198.0829f
        // A radius of 350 gives x ≈ 151.9, x/radius ≈ 0.434, acos ≈ 1.122 and startAngle ≈ 0.449,
        // so the arc spans about −2.69 to −0.449 radians.
        val startAngle = ((Math.PI / 2) - acos(x / radius)).toFloat()
        arc.setAngles(-Math.PI.toFloat() + startAngle, -startAngle)
        arc.setWidth(120f)
        arc.x = width / 2 + xFactor * w
        yOffset = x + 0f
        alphaScale = 0.2333855f
        updateSpriteState()
    }

    private fun setRaining(value: Boolean) {
        // An unchanged value returns early, so the visibility and listener setup happen only on a
        // change.
        if (raining == value) return
        raining = value
        if (value) {
            checkNotNull(rainbowSprite).isVisible = true
        }
        // While a fade is running, the listener picks up the new direction on its next tick.
        if (listening) return
        listening = true
        context.renderer.ticker.tickEvent.addListener(tickListener)
        updateSpriteState()
    }

    private fun updateForecastPrecipitation() {
        precipitationExpected = hasPrecipitationNow()
    }

    private fun updateSpriteState() {
        val sprite = checkNotNull(rainbowSprite)
        sprite.y = height + yOffset
        // Opacity 1, alphaScale 0.2334, full sun factor, overcast phase 0.5 and no fog give an
        // alpha of about 0.117.
        var alpha = opacity
        alpha *= alphaScale

        val sunElevation = context.astro.sunMoonState.sun.elevation
        // Sun elevation is mapped from 5..10 onto 0..1, so the arc vanishes as the sun nears the
        // horizon.
        alpha *= MathUtil.mapRange(sunElevation.toFloat(), 5f, 10f, 0f, 1f)

        // overcast hides
        val overcast = context.weatherModel.sky.getOvercastTransitionPhase()
        alpha *= 1f - overcast
        val fogFactor = context.fog.fadeFactor(1500f)
        alpha *= 1f - fogFactor

        sprite.alpha = alpha
    }

    override fun onSkyModelDelta(e: DeltaEvent) {
        val delta = e.delta as SkyDebugInfo
        val all = delta.showAll
        // Returns without a render when the delta has no showAll, no context delta and no size
        // change.
        if (!all && delta.contextDelta == null && !delta.size) return
        if (all || delta.contextDelta != null) {
            var update = false
            var cd = delta.contextDelta
            if (cd != null) {
                if (cd.all || cd.weather) update = true
            }
            // Forecast precipitation is re-read whenever the context delta covers all or
            // weather.
            if (update) updateForecastPrecipitation()
        }
        enqueueRender()
    }

    /**
     * Removes tickListener before the base dispose so the ticker holds no reference to this part.
     */
    override fun doDispose() {
        if (listening) {
            listening = false
            context.renderer.ticker.tickEvent.removeListener(tickListener)
        }
        super.doDispose()
    }

    override fun onActiveChanged(value: Boolean) {
        // Deactivation needs no work here, because render checks isActive.
        if (!value) return
        updateForecastPrecipitation()
        enqueueRender()
    }

    override fun render() {
        val m = skyModel
        val ctx = context
        val dayStart = ctx.moment.dayStart
        // Hides at once without a fade. Raining is cleared so the next setRaining(true) is not
        // ignored. SkyModel.isNight is true by day and false under overcast.
        if (!m.isNight || !isActive() || !ctx.isVisible()) {
            val sprite = rainbowSprite
            if (sprite != null) {
                sprite.isVisible = false
                raining = false
            }
            return
        }
        // Whole hours since the epoch, taken from gmt in milliseconds.
        val hour = ctx.momentModel.moment.gmt / (1000 * 60 * 60)
        val resolvedId = ctx.location.resolvedId
        checkNotNull(resolvedId)
        val locationIdLong = LocationId.getLong(resolvedId)
        if (TimeUtils.isInvalid(locationIdLong)) error("Unexpected locationId, not a long, id=$resolvedId")
        // same random sequence for a given location and hour
        randomGenerator = Random((locationIdLong + hour) * 1111151)
        val r = randomGenerator.nextFloat()
        val weather = ctx.weatherModel
        val temperature = weather.temperature.value
        // The draw r < 0.10 makes the arc eligible in about one hour in ten for a given location.
        val active = weather.have && temperature >= 5f && temperature <= 25f && precipitationExpected && ctx.isVisible() && r < 0.10f
        var sprite = rainbowSprite
        // The arc is created the first time it is needed and then kept. If it was never created,
        // render stops at the null check.
        if (active && sprite == null) {
            name = "RainbowBox"
            val texture = WeatherStage.instance.sceneState.rainbowTextureTask.requireTexture()
            sprite = RainbowArc(texture)
            rainbowSprite = sprite
            addChild(sprite)
        }
        if (sprite == null) return
        setRaining(active)
        // Once a fade-out has finished, the sprite is invisible, so layout and alpha are skipped.
        if (!sprite.isVisible) return;
        val invalid = TimeUtils.isInvalid(lastUpdateTime)
        // The layout runs on first use and, in live mode, whenever dayStart differs from the
        // dayStart of the last layout.
        if (invalid || ctx.moment.isLive() && lastUpdateTime != dayStart) {
            lastUpdateTime = dayStart
            layoutSprite(sprite)
        }
        updateSpriteState()
    }
}
