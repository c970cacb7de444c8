/*
 * Keeps one mood value for the grandpa actor in a winter landscape and derives from it a stage
 * from 0 to 3, a scale, a fade and a per-frame reaction code. updateFromWeather resets the mood
 * from precipitation, overcast, visibility, temperature and wind. decayMood pulls it back toward
 * 0.51 over time and refreshes a debug indicator quad. The remaining predicates read the weather
 * model, astro data and local time to gate activities. isWarmDry keeps a flag so that it fires
 * once per qualifying run, and isStretchTime stores a timestamp in the landscape's custom JSON so
 * that it fires once per day of year.
 */
package app.mood

import app.grandpa.AnimalActor
import gl.particles.ActorTransform
import kotlinx.serialization.json.JsonObject
import math.MathUtils
import app.core.Clock
import app.core.DebugFlags
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.pixi.QuadShape
import landscape2.LandscapeView3
import app.time.TimeUtils
import app.landscape4.WinterLandscape
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow
import kotlin.random.Random

class WeatherMood(val view: LandscapeView3) {
    enum class Headwear { NAKED, HEADBAND, WINTER_HAT }

    companion object

    private val sprite by lazy { landscape.life.grandpaActor }
    private val moodIndicator by lazy { sprite.getChildByNameOrNull("mood_indicator", true) as QuadShape }
    /**
     * Seeded with the current clock value; moodLevel's initializer forces it at construction.
     */
    private val factory by lazy { Random(Clock.now()) }
    private val landscape by lazy { view.landscape as WinterLandscape }
    /**
     * Starts at a random value in [0, 1) from nextFloat.
     */
    var moodLevel = factory.nextFloat()
    /**
     * Only pickMoodReaction increments this, and its parity alternates the reactions.
     */
    private var frameCount = 0
    /**
     * Remembers that isWarmDry already returned true, so the next qualifying call returns false.
     */
    private var wasActive = false


    private val isEvenFrame get() = frameCount % 2 == 0


    /**
     * Shows the mood in the debug mood_indicator quad:
     * the width grows with the mood, the color goes from red to green.
     */
    private fun applyMoodIndicator() {
        val customJson = checkNotNull(landscape.info).customJson
        if (!DebugFlags.DEBUG) return
        val animal = sprite.script as? AnimalActor ?: return
        // The quad shows only when the custom JSON flag is set and the animal is not busy.
        val showMoodIndicator = JsonUtils.getBoolean(customJson, "showMoodIndicator", false) && !animal.busy
        moodIndicator.requireParent().isVisible = showMoodIndicator
        if (!showMoodIndicator) return
        // Reads the mood held by the animal script, not this instance's moodLevel.
        val mood = animal.mood.moodLevel
        // now remap the mood to have more green area
        val alphaPower = if (mood > 0.5) 0.5f else 1.2f
        val k = mood.pow(alphaPower)
        val red = (1 - mood).pow(alphaPower)
        val green = k
        val blue = 0f
        val alpha = 1f

        val color = ActorTransform(red, green, blue)
        moodIndicator.alpha = alpha
        moodIndicator.color = color.toColorInt()
        moodIndicator.setWidth(100f * mood)
        // When the sprite is mirrored (scaleX below 0), the bar is right-aligned inside a 100-unit
        // span.
        moodIndicator.x = if (sprite.scaleX < 0) (100 - moodIndicator.getWidth()) else 0F
        moodIndicator.frameUpdate(0L)
    }

    fun getMood() = moodLevel

    fun increaseMood(value: Float) {
        // Negative input is ignored, and the result is clamped to 1.
        moodLevel += max(value, 0f)
        if (moodLevel > 1) moodLevel = 1f
    }

    fun decreaseMood(value: Float) {
        moodLevel -= max(value, 0f)
        if (moodLevel < 0) moodLevel = 0f
    }

    fun decayMood(dt: Float) {
        // Exponential relaxation toward 0.51; from 1.0 with dt 100, 0.49 times exp(-1.2) plus 0.51
        // gives about 0.658.
        moodLevel = ((moodLevel - 0.51f) * exp(-0.012f * dt) + 0.51f)
        applyMoodIndicator()
    }

    fun computeScale(): Float {
        return MathUtils.lerp(moodLevel, 0.5f, 1f) + MathUtils.lerp(moodLevel, 0.1f, 0f)
    }

    /**
     * Advances the frame counter and picks a reaction for the current mood stage, 0 for none.
     */
    fun pickMoodReaction(): Int {
        frameCount++
        return when (getMoodStage()) {
            // In stage 1, a mood below 0.25 returns 2 on every call, and otherwise only on even
            // counts; the counter is bumped first, so the first call sees 1.
            1 -> if (moodLevel < 0.25f || isEvenFrame) 2 else 0
            2 -> if (isEvenFrame) 1 else 0
            3 -> 1
            else -> 0
        }
    }

    fun updateFromWeather() {
        val moment = view.context.weatherModel
        val sky = moment.sky
        val precipitation = sky.precipitation
        val visibilityMeters = moment.visibility.resolveDistance()
        val precipitationDensity = if (precipitation.isPrecipitation()) precipitation.density else 0F
        val clouds = moment.sky.clouds.value
        // The first matching branch wins; dense non-snow rain gives 0.1 to 0.4 below density 0.5
        // and 0 to 0.1 above it.
        moodLevel = when {
            precipitation.isPrecipitation() && !precipitation.isSnow() && precipitationDensity > 0.1F -> {
                if (precipitationDensity < 0.5F) 0.1F + 0.3F * factory.nextFloat() else 0.1F * factory.nextFloat()
            }
            !precipitation.isSnow() && sky.isOvercast() ->
                if (visibilityMeters <= 2000f) 0.3F + 0.2F * (visibilityMeters / 2000f).toFloat() else moodLevel
            visibilityMeters > 2000f && moment.temperature.value <= 38f && moment.wind.speed.value <= 12f ->
                if (precipitationDensity <= 0.1F && (clouds == "clear" || clouds == "fair")) 0.9F + 0.1F * factory.nextFloat() else 0.5F + 0.5F * factory.nextFloat()
            visibilityMeters <= 2000f -> 0.3F + 0.2F * (visibilityMeters / 2000).toFloat()
            else -> moodLevel
        }
        if (view.context.day.seasonId == "autumn") {
            // In autumn the result is scaled down by up to 10 percent.
            moodLevel *= 1F - 0.1F * factory.nextFloat()
        }
    }

    fun isHot(): Boolean = view.context.weatherModel.temperature.value > 27

    fun getHeadwear(): Headwear {
        val t = view.context.weatherModel.temperature.value
        return when {
            // Above 10 degrees gives NAKED, above 0 up to 10 gives HEADBAND, and 0 or below gives
            // WINTER_HAT.
            t > 10F -> Headwear.NAKED
            t > 0 -> Headwear.HEADBAND
            else -> Headwear.WINTER_HAT
        }

    }

    fun isSunsetWatch(): Boolean {
        val moment = view.context.weatherModel
        val precipitation = view.context.weatherModel.sky.precipitation
        val clouds = moment.sky.clouds.value
        val isAllowedClouds = clouds in listOf("clear", "fair", "partlyCloudy")
        val t = moment.temperature.value
        // Both bounds are inclusive.
        val isAllowedTemperature = t in 16F..38F
        return view.context.astro.isSunsetWatchingTime() && !precipitation.isPrecipitation() && isAllowedClouds && isAllowedTemperature
    }

    fun isPeak() = getMoodStage() == 3

    /** The lowest mood stage: grandpa stays in rather than starting something outside. */
    fun isLow() = getMoodStage() == 0

    /** The two upper mood stages, in which grandpa stretches and plays. */
    val isCheerful: Boolean
        get() = getMoodStage() >= 2

    /** Whether rain or snow is falling now. */
    val isRainy: Boolean
        get() = view.context.weatherModel.sky.precipitation.isPrecipitation()

    /** How hot it is: 0 at 16 degrees and below, 1 at 38 and above, linear between. */
    val heatLevel: Float
        get() = ((view.context.weatherModel.temperature.value - 16f) / (38f - 16f)).coerceIn(0f, 1f)

    fun isLateNight(): Boolean {
        val hour = TimeUtils.getHour(view.context.moment.localTimeMs)
        return hour < 7 || hour >= 22
    }

    fun getMoodStage(): Int {
        return when {
            // Example: 0.5 falls in stage 2, and 0.9 in stage 3.
            moodLevel < 0.1f -> 0
            moodLevel < 0.5f -> 1
            moodLevel < 0.9f -> 2
            else -> 3
        }
    }

    fun getFade(): Float = MathUtils.lerp(moodLevel, 0.5f, 0f)

    fun isWarmDry(): Boolean {
        if (view.context.astro.isNight()) {
            // Night resets the flag, so the next qualifying morning fires again.
            wasActive = false;
            return false
        }
        val sky = view.context.weatherModel.sky
        val moment = view.context.moment
        // An unknown time zone or unset local time returns false without touching the flag.
        if (moment.timeZone.isNaN()) return false
        val localTime = moment.localTime
        if (TimeUtils.isUnset(localTime)) return false
        val hour = TimeUtils.getHour(localTime)
        // Counts hours up to and including 9.
        val isEarly = hour <= 9
        val isHot = view.context.weatherModel.temperature.value > 16
        val isDry = !view.context.ground.isWet()
        val isClear = !sky.precipitation.isPrecipitation()
        if (isEarly && isHot && isDry && isClear) {
            // Only the first call in a run of qualifying calls returns true.
            if (wasActive) return false;
            wasActive = true
            return true
        }
        wasActive = false;
        return false
    }

    fun isStretchTime(): Boolean {
        if (view.context.astro.isNight()) return false
        val moment = view.context.moment
        // Unlike isWarmDry, an unknown time zone or unset time throws IllegalStateException here.
        check(!moment.timeZone.isNaN())
        val localTime = moment.localTime
        check(!TimeUtils.isUnset(localTime))
        val hour = TimeUtils.getHour(localTime)
        if (hour > 10) return false;
        val now = view.context.moment.gmt
        val day = TimeUtils.getDayOfYear(now)
        // A missing timestamp reads as 0.
        val day2 = TimeUtils.getDayOfYear(getCustomLong("grandpa_stretch_timestamp"))
        if (day2 == day) return false;
        // Persisting now makes further calls on the same day of year return false.
        putCustomLong("grandpa_stretch_timestamp", now)
        return true
    }

    private fun putCustomLong(id: String, value: Long) {
        val info = landscape.requireInfo()
        // The JSON is copied into a map, modified, wrapped back into a JsonObject and assigned,
        // and then apply is called on the info.
        val customJson = JsonUtils.toMap(info.customJson)
        JsonUtils.putLong(customJson, id, value)
        info.customJson = JsonObject(customJson)
        info.apply()
    }

    private fun getCustomLong(id: String): Long {
        // Returns 0 when the key is absent.
        return JsonUtils.getLongOrDefault(landscape.requireInfo().customJson, id, 0L)
    }
}
