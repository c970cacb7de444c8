package grandma

import condition.ScriptConditionRegistry
import app.core.Clock
import app.core.DebugFlags
import kotlin.random.Random
import kotlin.random.nextInt
import landscape2.LandscapeView3
import app.mood.WeatherMood
import rs.lib.mp.gl.actor.Actor2dScript
import app.script.MotionTween
import app.script.TimeoutScript
import app.spine.SpineActor
import app.time.TimeUtils
import yo.lib.mp.model.weather.part.Precipitation
import yo.lib.mp.model.yodata.YoNumber

/**
 * Alternates two kinds of sub-script on the spine actor: a timeout, then a randomly picked mood
 * that fits the weather, then another timeout, and so on.
 */
class MoodActor(private val spineActor: SpineActor) : Actor2dScript(spineActor) {
    private val landscapeView: LandscapeView3 = spineActor.landscapeView
    /**
     * Created on first use and seeded from the clock, so the mood order differs between runs.
     */
    private val picker: Random by lazy { Random(Clock.currentTimeMs()) }
    private val weatherMood = WeatherMood(landscapeView)
    /**
     * When a timeout finishes, this listener starts a new mood search. The listener below starts a
     * new timeout when a mood finishes, which closes the loop.
     */
    private val pickCallback = object : MotionTween.MotionListener {
        override fun onFinished(tween: MotionTween) {
            pickSuitableMood()
        }
    }
    private val updateCallback = object : MotionTween.MotionListener {
        override fun onFinished(tween: MotionTween) {
            updateMood()
        }
    }

    private fun isMoodSuitable(mood: GrandmaActor): Boolean {
        val conditionId = mood.id
        val registry = ScriptConditionRegistry.conditions
        // Throws IllegalStateException if no condition is registered under the mood's id.
        val data = checkNotNull(registry[conditionId])
        // Both ranges are inclusive of start and last.
        val tempRange = data.temp.start..data.temp.last
        val waterTempRange = data.waterTemp.start..data.waterTemp.last
        val weather = landscapeView.context2.weatherModel
        val localHour = TimeUtils.getHour(landscapeView.context2.moment.localTime)
        val sky = landscapeView.context2.weatherModel.sky
        val cloudIndex = sky.clouds.value
        val precipitation: Precipitation = sky.precipitation
        var swimmingTemperature: YoNumber
        // Uses the air temperature when no swimming temperature is provided. If neither is
        // provided, the water check below is skipped.
        if (weather.water.swimmingTemperature.isProvided()) {
            swimmingTemperature = weather.water.swimmingTemperature
        } else {
            swimmingTemperature = weather.temperature
        }
        if (!data.seasons.contains(landscapeView.context2.day.seasonId))
            return false

        // An empty clouds list accepts any cloud value.
        if (data.clouds.isNotEmpty() && cloudIndex !in data.clouds)
            return false
        // The temperature is truncated before the range test, so 24.9 is checked as 24.
        if (weather.temperature
                .isProvided() && !tempRange.contains(weather.temperature.value.toInt())
        ) return false
        if (swimmingTemperature.isProvided() && !waterTempRange.contains(swimmingTemperature.value.toInt())) return false
        val hour = data.hour
        if (localHour !in hour) return false
        // Returns true only if all three pass: it is not late night, there is no precipitation and
        // the sky is not overcast. A matching ignore flag lets each check pass anyway.
        if (data.ignoreSleep || !weatherMood.isLateNight()) if (data.ignorePrecip || !precipitation.isPrecipitation()) if (data.ignoreOvercast || !sky.isOvercast()) return true
        return false
    }

    private fun createMood(): GrandmaActor {
        val choice = picker.nextInt(4)
        when (choice) {
            0 -> return GrandmaWander(this, spineActor)
            1 -> return GrandmaMilkCow(this, spineActor, 0)
            2 -> return GrandmaBench(this, spineActor, 0)
            3 -> return GrandmaCoffee(this, spineActor)
            else -> throw Exception("Unknown mood")
        }
    }

    /**
     * Always runs a bench mood at the given level once loading completes. When it finishes, the
     * normal timeout cycle resumes.
     */
    fun changeMood(level: Int = 0) {
        spineActor.loadAsync { _, _ ->
            val mood = GrandmaBench(this, spineActor, 0, level)
            runSubScriptWithCallback(mood, updateCallback)
        }
    }

    fun changeMoodLevel(level: Int) {
        spineActor.loadAsync { _, _ ->
            val mood = GrandmaMilkCow(this, spineActor, level)
            runSubScriptWithCallback(mood, updateCallback)
        }
    }

    // Tries random moods until one fits the current weather and time; otherwise waits and tries again.
    fun pickSuitableMood() {
        if (isFinished || !isRunning) return
        // Stops after 64 rejected candidates and falls back to waiting, so an unsuitable climate
        // never spins forever.
        var iterations = 64
        while (iterations-- > 0) {
            val mood = createMood()
            if (isMoodSuitable(mood)) {
                spineActor.loadAsync { _, _ ->
                    runSubScriptWithCallback(mood, updateCallback)
                }
                return
            }
            // Rejected candidates are never run, but any that is already running is cancelled so
            // it does not linger.
            if (mood.isRunning) mood.cancel()
        }
        updateMood()
    }

    companion object {
        /**
         * Bounds are inclusive, so verbose logging gives a delay of 10000 or 10001.
         */
        private val ID_RANGE = if (DebugFlags.verboseLogging) IntRange(10000, 10001) else IntRange(20000, 30000)
    }

    val tween: MotionTween? get() = parent

    private fun updateMood() {
        // Ends the cycle once this script is finished or no longer running.
        if (isFinished || !isRunning) return
        val delay = picker.nextInt(ID_RANGE)
        val tween = TimeoutScript(delay.toLong())
        // Driven by the renderer's ticker, so the timeout advances with landscape rendering.
        tween.setTicker(landscapeView.getRenderer2().ticker)
        runSubScriptWithCallback(tween, pickCallback)
    }

    override fun doStart() {
        // The first mood is picked only after a random delay, not at start.
        updateMood()
        super.doStart()
    }
}
