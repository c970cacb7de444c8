/*
 * Drives one villager's idle life as a loop of scenes and waits. pickNextAction asks the mood for
 * its stage and draws a scene from that stage's weighted table. It checks the scene against the
 * season, weather and hour rules in the action map, then runs it. When the scene ends, onMainDone
 * starts a random wait, and when that wait ends, onIdleDone picks again. The current scene or wait
 * is held in parent, which releaseScript cancels and clears when busy before most direct run calls
 * start their own scene; mood follows weather changes between doStart and doFinish and decays on
 * each tick.
 */
package app.grandpa

import app.mood.WeatherMood
import app.core.Clock
import app.core.DebugFlags
import village.horse.GrandpaController as ScriptHorseController
import kotlin.random.Random
import kotlin.random.nextInt
import random.RandomSource
import app.random.WeightedSelector
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.pixi.DisplayObjectContainer
import app.script.TimeoutScript as DelayScript
import app.script.MotionTween
import app.spine.SpineActor
import app.time.TimeUtils
import math.MathUtil
import app.landscape4.RegionTracker
import app.landscape4.YoScriptCondition as ScriptCondition
import app.landscape4.WinterLandscape
import app.landscape4.VillageLifePart

/**
 * Every scene built here gets this actor and the same spineActor, so the scenes and this class
 * share one figure on screen.
 */
class AnimalActor(private val spineActor: SpineActor): Actor2dScript(spineActor) {
    val mood = WeatherMood(spineActor.landscapeView)
    private val landscapeView = spineActor.landscapeView
    /**
     * Hard cast: construction throws ClassCastException unless the view's landscape is a
     * WinterLandscape.
     */
    private val villageLandscape = landscapeView.landscape as WinterLandscape
    /**
     * Deferred to first use, so the landscape's life part is read only when a scene is picked,
     * released or counted, not when the actor is constructed.
     */
    private val lazyLandscapeInfo = lazy { villageLandscape.life }
    private val landscapeInfo: VillageLifePart get() = lazyLandscapeInfo.value
    /**
     * Built once, on the first canRun call, and shared by every later check.
     */
    private val lazyActionMap = lazy { GrandpaConstants.createActionMap() }
    private val actionMap: Map<Int, ScriptCondition> get() = lazyActionMap.value
    /**
     * Fixed seed 1, so its draws repeat the same sequence on every run.
     */
    private val randomizer = RandomSource(1)
    /**
     * Seeded from the clock, so wait lengths differ from run to run.
     */
    private val waitRandom = Random(Clock.now())
    private val container: DisplayObjectContainer get() = landscapeInfo.container
    /**
     * A getter, so it reads the life part's actor anew on each access and can be null.
     */
    private val chickenActor: SpineActor? get() = landscapeInfo.dogActor
    private val seasons = listOf("holiday", "normal")
    /**
     * Starts as a random one of the two names; the first updateSeasonVariant call replaces it.
     */
    var seasonVariant: String = seasons.random()
        private set
    /**
     * While true, pickNextAction only schedules another wait and runReaction returns at once;
     * releaseScript and onSceneFinished clear it.
     */
    var busy = false
    /**
     * Reads parent on each access, so it is null between a release and the next run call.
     */
    val script2: MotionTween? get() = parent

    /** A scene that has ended leaves the villager free for the next pick. */
    fun onSceneFinished() {
        busy = false
    }

    /**
     * Winter is tested before region, so a winter day in the WEST region still gives "winter2".
     * Outside both cases the variant is drawn anew on every call, so two scenes in a row can
     * differ between "holiday" and "normal".
     */
    private fun updateSeasonVariant() {
        seasonVariant = if (landscapeView.context.day.seasonId == "winter") {
            "winter2"
        } else if (villageLandscape.regionTracker.getRegion() == RegionTracker.Region.WEST) {
            "american"
        } else {
            listOf("holiday", "normal").random()
        }
    }


    /**
     * A scene may run only if every rule in its actionMap entry holds. checkNotNull throws
     * IllegalStateException when the scene's actionId has no entry, so each scene id that reaches
     * this check needs one in the map.
     */
    private fun canRun(scene: AbstractHomeScene): Boolean {
        val condition = checkNotNull(actionMap[scene.actionId])
        val temperatureRange = condition.temp.first .. condition.temp.last
        val waterTempRange = condition.waterTemp.first .. condition.waterTemp.last
        val weather = landscapeView.context.weatherModel
        val hour = TimeUtils.getHour(landscapeView.context.moment.localTime)
        val sky = landscapeView.context.weatherModel.sky
        val cloudiness = sky.clouds.value
        val precipitation = sky.precipitation
        val temperature = weather.temperature
        // Without a swimming temperature reading, the water range is tested against the air
        // temperature.
        val waterTemperature = if (weather.water.swimmingTemperature.isProvided()) weather.water.swimmingTemperature else weather.temperature

        // An empty clouds list accepts any cloudiness, and an unprovided temperature skips its
        // range test. Example: with temp 5..25, a reading of 25.9 passes because toInt drops the
        // fraction to 25, while 26.0 fails. Late night, precipitation and overcast each block
        // unless the matching ignore flag is set.
        if (!(landscapeView.context.day.seasonId in condition.seasons)
            || (condition.clouds.isNotEmpty() && (cloudiness !in condition.clouds))
            || temperature.isProvided() && temperature.value.toInt() !in temperatureRange
            || waterTemperature.isProvided() && waterTemperature.value.toInt() !in waterTempRange
            || hour !in condition.hour
            || !condition.ignoreSleep && mood.isLateNight()
            || precipitation.isPrecipitation() && !condition.ignorePrecip
            || sky.isOvercast() && !condition.ignoreOvercast
        ) {
            return false
        }
        return true
    }


    /**
     * Attached to every scene run here, so a finished scene leads to a wait rather than straight
     * to the next pick.
     */
    private val onMainDone = object : MotionTween.MotionListener {
        override fun onFinished(s: MotionTween) {
            scheduleNextAction()
        }
    }

    /**
     * Does nothing unless busy. Otherwise it cancels the current scene or wait, clears parent and
     * busy, and stops the horse controller. The hard cast on the horse's script throws if that
     * script is another type, unlike the soft cast in horseScriptOrNull.
     */
    private fun releaseScript() {
        if (!busy) {
            return
        }

        script2?.let {
            it.cancel()
        }
        parent = null

        busy = false

        (landscapeInfo.horseActor.script as ScriptHorseController).stop()
    }


    /**
     * False at night, when no child is named "chicken", when that child is not a SpineActor, or
     * while its spine object is still loading.
     */
    private fun isChickenReady(): Boolean {
        if (isNightTime()) {
            return false
        }
        val chicken = container.getChildByNameOrNull("chicken") ?: return false
        if (chicken !is SpineActor) {
            return false
        }
        return chicken.spineObject.isLoaded()
    }

    private fun isNightTime(): Boolean {
        return spineActor.context.astro.isNight()
    }

    /**
     * Fails when isChickenReady is false or no resident was counted, since maxByOrNull gives null
     * on an empty map; FAILED sends the pick loop to another try.
     */
    private fun chooseAction(): Pair<Status, AbstractHomeScene?> {
        if (!isChickenReady()) return Pair(Status.FAILED, null)

        // Count per key and take the most frequent one
        val counter = mutableMapOf<Int, Int>()
        landscapeInfo.residents.forEach(CountingConsumer(counter))
        // On a tie, maxByOrNull keeps the first maximum it meets, which for the insertion-ordered
        // map from mutableMapOf is the tied key counted first.
        val index = counter.maxByOrNull { it.value }?.key ?: return Pair(Status.FAILED, null)

        // Key 25 gets its own single-action scene; any other key becomes the bench scene's
        // variant.
        if (index == 25) {
            return  Pair(Status.SUCCESS, SingleActionScene(this, spineActor, 1))
        }
        return Pair(Status.SUCCESS, GrandpaBenchScene(this, spineActor, index, mood))
    }

    private fun chooseNextAction(): Pair<Status, AbstractHomeScene?> {
        // Stages 0 to 3 choose the calm, angry, sad and happy tables; any other stage throws out
        // of the pick loop.
        return when (mood.getMoodStage()) {
            0 -> chooseCalmAction()
            1 -> chooseAngryAction()
            2 -> chooseSadAction()
            3 -> chooseHappyAction()
            else -> throw Exception("Unknown mood")
        }
    }

    private fun chooseCalmAction(): Pair<Status, AbstractHomeScene?> {
        // Two equal weights give an even chance of single action 0 or 3.
        val choice = WeightedSelector(
            arrayOf(
                Pair(1f, 0),
                Pair(1f, 1),
            )
        ).pick() as Int
        return when (choice) {
            0 -> Pair(Status.SUCCESS, SingleActionScene(this, spineActor, 0))
            1 -> Pair(Status.SUCCESS, SingleActionScene(this, spineActor, 3))
            else -> throw Exception("Unknown action")
        }
    }

    private fun chooseHappyAction(): Pair<Status, AbstractHomeScene?> {
        // Weights are relative. With no sunset watch and no warm dry weather they total 15.7, so
        // each 1f entry has about a 6% chance. Warm dry weather lifts coffee from 0.1 to 9, giving
        // it about 37% of a 24.6 total.
        val choice = WeightedSelector(
            arrayOf(
                Pair(1f, 0),
                Pair(1f, 1),
                Pair(1f, 2),
                Pair(1f, 3),
                Pair(1f, 4),
                Pair(1f, 5),
                Pair(1f, 6),
                Pair(if (mood.isSunsetWatch()) 9f else 1f, 7),
                Pair(0.6f, 8),
                Pair(1f, 9),
                Pair(1f, 10),
                Pair(1f, 11),
                Pair(1f, 12),
                Pair(1f, 13),
                Pair(if (!mood.isWarmDry()) 0.1f else 9f, 14),
                Pair(1f, 15),
                Pair(1f, 16),
            )
        ).pick() as Int
        return when (choice) {
            0 -> Pair(Status.SUCCESS, GrandpaWoodcutter(this, spineActor, mood))
            1 -> Pair(Status.SUCCESS, GrandpaSwimmingActor(this, spineActor, false, mood))
            2 -> Pair(Status.SUCCESS, GrandpaSwimmingActor(this, spineActor, true, mood))
            3 -> Pair(Status.SUCCESS, GrandpaArtist(this, spineActor))
            // runAction has already handed its dog-play scene to runSubScriptWithCallback; the
            // isRunning check in pickNextAction keeps it from being started a second time.
            4 -> runAction(chickenActor, 0) { it.setStage(mood.pickMoodReaction()) }
            5 -> Pair(Status.SUCCESS,GrandpaSunbathe(this, spineActor))
            6 -> Pair(Status.SUCCESS,GrandpaDigging(this, spineActor, mood))
            7 -> Pair(Status.SUCCESS,GrandpaAppleTree(this, spineActor, mood))
            8 -> Pair(Status.SUCCESS,ShamanScene(this, spineActor, mood))
            9 -> Pair(Status.SUCCESS,GrandpaGardenScene(this, spineActor, mood))
            10 -> Pair(Status.SUCCESS,GrandpaMowerScene(this, spineActor, mood))
            11 -> Pair(Status.SUCCESS,SledScene(this, spineActor, mood))
            12 -> Pair(Status.SUCCESS,GrandpaSki(this, spineActor, mood))
            13 -> Pair(Status.SUCCESS,GrandpaIceSkating(this, spineActor, mood))
            14 -> Pair(Status.SUCCESS,GrandpaCoffee(this, spineActor, mood))
            15 -> tryPickAction2()
            16 -> Pair(Status.SUCCESS,GrandpaPigPursuitScene(this, spineActor))
            else -> throw Exception("Unknown action")
        }
    }

    /**
     * Fails, so the pick loop tries again, when the horse has no controller script or is already
     * visiting. Otherwise it starts a visit and reports SUCCESS with no scene, which makes
     * pickNextAction return without running a scene or starting a wait.
     */
    private fun tryPickAction2(): Pair<Status, AbstractHomeScene?> {
        val horseScript = horseScriptOrNull() ?: return Pair(Status.FAILED, null)
        if (horseScript.isVisiting) {
            return Pair(Status.FAILED, null)
        }

        horseScript.startRandomVisit(true)
        return Pair(Status.SUCCESS, null)
    }

    private fun chooseSadAction(): Pair<Status, AbstractHomeScene?> {
        // Entries 0 and 1 both lead to the woodcutter, giving it twice a single entry's weight;
        // the walk at entry 10 is lowered to 0.4.
        val choice = WeightedSelector(
            arrayOf(
                Pair(1f, 0),
                Pair(1f, 1),
                Pair(1f, 2),
                Pair(1f, 3),
                Pair(1f, 4),
                Pair(1f, 5),
                Pair(1f, 6),
                Pair(1f, 7),
                Pair(1f, 8),
                Pair(1f, 9),
                Pair(0.4f, 10),
                // sunset watch
                Pair(if (mood.isSunsetWatch()) 9f else 1f, 11),
                Pair(1f, 12),
                Pair(1f, 13),
                Pair(1f, 14),
                Pair(1f, 15),
                Pair(1f, 16),
                Pair(1f, 17),
                Pair(1f, 18),
                Pair(1f, 19),
                Pair(if (!mood.isWarmDry()) 0.1f else 9f, 20),
                Pair(1f, 21),
                Pair(1f, 22),
            )
        ).pick() as Int
        return when (choice) {
            0 -> Pair(Status.SUCCESS, GrandpaWoodcutter(this, spineActor, mood))
            1 -> Pair(Status.SUCCESS, GrandpaWoodcutter(this, spineActor, mood))
            2 -> Pair(Status.SUCCESS, GrandpaSwimmingActor(this, spineActor, false, mood))
            3 -> Pair(Status.SUCCESS, GrandpaSwimmingActor(this, spineActor, true, mood))
            4 -> Pair(Status.SUCCESS, GrandpaAction(this, spineActor))
            5 -> Pair(Status.SUCCESS, GrandpaArtist(this, spineActor))
            6 -> Pair(Status.SUCCESS, GrandpaWander(this, spineActor, mood))
            7 ->  runAction(chickenActor, 0) { it.setStage(mood.pickMoodReaction()) }
            8 -> Pair(Status.SUCCESS, GrandpaSunbathe(this, spineActor))
            9 -> Pair(Status.SUCCESS, GrandpaDigging(this, spineActor, mood))
            10 -> Pair(Status.SUCCESS, GrandpaWalkScene(this, spineActor, mood))
            11 -> Pair(Status.SUCCESS, GrandpaAppleTree(this, spineActor, mood))
            12 -> Pair(Status.SUCCESS, ShamanScene(this, spineActor, mood))
            13 -> Pair(Status.SUCCESS, GrandpaGardenScene(this, spineActor, mood))
            14 -> Pair(Status.SUCCESS, GrandpaMowerScene(this, spineActor, mood))
            15 -> Pair(Status.SUCCESS, GrandpaRestScene(this, spineActor))
            16 -> Pair(Status.SUCCESS, SledScene(this, spineActor, mood))
            17 -> Pair(Status.SUCCESS, GrandpaSki(this, spineActor, mood))
            18 -> Pair(Status.SUCCESS, GrandpaIceSkating(this, spineActor, mood))
            // Like runAction, runActionWith starts its snowman scene before returning it.
            19 -> runActionWith(0) { it.setStage(mood.pickMoodReaction()) }
            20 -> Pair(Status.SUCCESS, GrandpaCoffee(this, spineActor, mood))
            21 -> tryPickAction2()
            22 -> Pair(Status.SUCCESS, GrandpaPigPursuitScene(this, spineActor))
            else -> throw Exception("Unknown action")
        }
    }

    private fun chooseAngryAction(): Pair<Status, AbstractHomeScene?> {
        // The fade moves weight between entries. At f = 0 the first six weights are 1, 2, 2.5, 3,
        // 4 and 5. At f = 1 they are 4, 3, 2.5, 2, 1 and 0, and skiing's 0.5 also falls to 0, so
        // sunbathing and skiing can no longer be drawn.
        val f = mood.getFade()
        val choice = WeightedSelector(
            arrayOf(
                Pair(1f + f*3f, 0),
                Pair(2f + f*1f, 1),
                Pair(2.5f, 2),
                Pair(3f + f*-1f, 3),
                Pair(4f + f*-3f, 4),
                Pair(5f + f*-5f, 5),
                Pair(2.5f, 6),
                // sunset watch
                Pair(if (mood.isSunsetWatch()) 9f else 2.5f, 7),
                Pair(3f + f*-1, 8),
                Pair(.5f + f*-.5f, 9),
                Pair(4f + f*-3f, 10),
                Pair(2.5f, 11),
                Pair(if (mood.isWarmDry()) 9f else 1f, 12),
                Pair(2.5f, 13),
                Pair(2.5f, 14),
            )
        ).pick() as Int
        return when (choice) {
            0 -> Pair(Status.SUCCESS, GrandpaAction(this, spineActor))
            1 -> Pair(Status.SUCCESS, GrandpaWander(this, spineActor, mood))
            // Falls back to the resident-count choice, which can fail and send the loop to another
            // try.
            2 -> chooseAction()
            // Fishing, in its winter form on winter days.
            3 -> createIdleAction(0)
            4 -> Pair(Status.SUCCESS, GrandpaWoodcutter(this, spineActor, mood))
            5 -> Pair(Status.SUCCESS, GrandpaSunbathe(this, spineActor))
            6 -> Pair(Status.SUCCESS, GrandpaWalkScene(this,  spineActor, mood) )
            7 -> Pair(Status.SUCCESS, GrandpaAppleTree(this, spineActor, mood))
            8 -> Pair(Status.SUCCESS, GrandpaRestScene(this,  spineActor))
            9 -> Pair(Status.SUCCESS, GrandpaSki(this,  spineActor, mood))
            10 -> Pair(Status.SUCCESS, GrandpaIceSkating(this,  spineActor, mood))
            11 -> runActionWith(0) { it.setStage(mood.pickMoodReaction()) }
            12 -> Pair(Status.SUCCESS, GrandpaCoffee(this, spineActor, mood))
            13 -> tryPickAction2()
            14 -> Pair(Status.SUCCESS,GrandpaPigPursuitScene(this, spineActor))
            else -> throw Exception("Unknown action")
        }
    }

    /**
     * Soft cast: null rather than an exception when the horse's script is not the controller type.
     */
    private fun horseScriptOrNull() = landscapeInfo.horseActor.script as? ScriptHorseController

    /**
     * SUCCESS with a null scene means something other than a scene was started, such as a horse
     * visit. FAILED means nothing was started and another pick may be tried.
     */
    enum class Status {
        SUCCESS,
        FAILED;
    }

    private fun createIdleAction(startStep: Int = 0): Pair<Status, AbstractHomeScene?> {
        if (landscapeView.context.day.seasonId == "winter") {
            return Pair(Status.SUCCESS, GrandpaWinterFishing(this, spineActor, startStep))
        }
        return Pair(Status.SUCCESS, GrandpaFishing(this, spineActor, startStep))
    }

    /**
     * Closes the loop: when a wait ends, the next action is picked.
     */
    private val onIdleDone = object : MotionTween.MotionListener {
        override fun onFinished(s: MotionTween) {
            pickNextAction()
        }
    }

    /**
     * A null actor fails before anything is released. Otherwise the current scene is released even
     * if canRun then rejects the dog-play scene, and beforeRun prepares the scene only once the
     * check has passed.
     */
    fun runAction(
        actor: SpineActor?,
        startStep: Int,
        beforeRun: (AbstractHomeScene) -> Unit
    ): Pair<Status, AbstractHomeScene?> {
        if (actor == null) {
            return Pair(Status.FAILED, null)
        }

        releaseScript()
        updateSeasonVariant()

        val scene = GrandpaDogPlay(this, spineActor, mood, true, startStep)

        if (!canRun(scene)) {
            return Pair(Status.FAILED, null)
        }

        beforeRun(scene)
        runSubScriptWithCallback(scene, onMainDone)

        return Pair(Status.SUCCESS, scene)
    }

    /**
     * Same order as runAction but with no actor check, so the current scene is always released
     * before the snowman scene is checked.
     */
    fun runActionWith(startStep: Int, beforeRun: (AbstractHomeScene) -> Unit): Pair<Status, AbstractHomeScene?> {
        releaseScript()
        updateSeasonVariant()

        val scene = GrandpaSnowman(this, spineActor, mood, startStep)

        if (!canRun(scene)) {
            return Pair(Status.FAILED, null)
        }

        beforeRun(scene)
        runSubScriptWithCallback(scene, onMainDone)

        return Pair(Status.SUCCESS, scene)
    }

    private fun onWeatherChange() {
        mood.updateFromWeather()
    }

    /**
     * Held in a field so doStart and doFinish pass the same function object; a fresh lambda at
     * each site would not match on removal.
     */
    private val weatherListener: (Any?) -> Unit = { onWeatherChange() }

    /**
     * True only when no scene holds busy and parent is a DelayScript that is still running, that
     * is, during the wait between scenes.
     */
    fun isWaiting(): Boolean {
        if (busy) {
            return false
        }
        val current = parent ?: return false
        return current is DelayScript && current.isRunning
    }

    /**
     * False while waiting or when parent is not a scene. A single-action scene counts at state
     * values 2003 to 2005, and any scene counts at 500 or 501.
     */
    fun hasSpecialState(): Boolean {
        if (isWaiting()) {
            return false
        }
        val current = parent ?: return false
        val scene = current as? AbstractHomeScene ?: return false
        if (scene is SingleActionScene && listOf(2003, 2004, 2005).contains(scene.stateValue)) {
            return true
        }
        return listOf(500, 501).contains(scene.stateValue)
    }

    /**
     * Returns if this script is cancelled or not running. While busy it only schedules another
     * wait. Each try lets the mood pick a scene and runs the first one canRun accepts, with a
     * reaction stage set first.
     */
    fun pickNextAction() {
        if (isCancelled || !isRunning) {
            return
        }
        if (busy) {
            scheduleNextAction()
            return
        }
        updateSeasonVariant()
        // Try a limited number of random picks before falling back to waiting
        var attempts = 64
        // The post-decrement makes the loop run exactly 64 times.
        while (attempts-- > 0) {
            val result = chooseNextAction()
            val scene = result.second
            // No scene: SUCCESS means a horse visit was started and the pick is done, while FAILED
            // falls through to another try.
            if (scene == null) {
                if (result.first == Status.SUCCESS) {
                    return
                }
            } else {
                if (canRun(scene)) {
                    if (!scene.isRunning) {
                        scene.setStage(mood.pickMoodReaction())
                        runSubScriptWithCallback(scene, onMainDone)
                    }
                    return
                }
                // A rejected scene that is already running, one started by runAction or
                // runActionWith, is cancelled before the next try.
                if (scene.isRunning) {
                    scene.cancel()
                }
            }
        }
        // All 64 tries failed: wait and pick again later instead of looping on.
        scheduleNextAction()
    }

    fun scheduleNextAction() {
        if (isCancelled || !isRunning) {
            return
        }
        // Mode 4 always uses 20000..30000; other modes use defaultRange, which debug builds narrow
        // to 8000..8001. nextInt with an IntRange includes both ends, so a debug wait is 8000 or
        // 8001.
        val delay = if (landscapeView.context.mode == 4) waitRandom.nextInt(slowRange) else waitRandom.nextInt(defaultRange)
        val timer = DelayScript(delay.toLong())
        // The wait counts on the renderer's frame timer.
        timer.setTicker(landscapeView.context.renderer.frameTimer)
        runSubScriptWithCallback(timer, onIdleDone)
    }

    /**
     * Plays a short reaction unless busy. At stage 0 the normalized mood level chooses single
     * action 3 or 0; at other stages night chooses 5 and day chooses 4.
     */
    fun runReaction() {
        if (busy) {
            return
        }
        updateSeasonVariant()
        val scene: AbstractHomeScene = if (mood.getMoodStage() == 0) {
            if (MathUtil.normalize(mood.moodLevel, 0.1f, 0f) > 0.5f) {
                SingleActionScene(this, spineActor, 3)
            } else {
                SingleActionScene(this, spineActor, 0)
            }
        } else if (landscapeView.context.astro.isNight()) {
            SingleActionScene(this, spineActor, 5)
        } else {
            SingleActionScene(this, spineActor, 4)
        }
        // Stage 0 resets the level to 0.05. Other stages lower it by 0.1 with a floor of 0.05, so
        // 0.4 becomes 0.3 and 0.12 becomes 0.05.
        if (mood.getMoodStage() == 0) {
            mood.moodLevel = 0.05f
        } else {
            mood.moodLevel = maxOf(0.05f, mood.moodLevel - 0.1f)
        }
        scene.setStage(mood.pickMoodReaction())
        runSubScriptWithCallback(scene, onMainDone)
    }

    /**
     * This and the run methods below keep one order: release the current scene, refresh
     * seasonVariant so the new scene sees it, build the scene, then run it with onMainDone so its
     * end leads to the usual wait and next pick.
     */
    fun runYard(startStep: Int = 0) {
        releaseScript()
        updateSeasonVariant()
        runSubScriptWithCallback(GrandpaYardScene(this, spineActor, mood, startStep), onMainDone)
    }

    fun runGreet() {
        releaseScript()
        updateSeasonVariant()
        val scene = GrandpaGreetScene(this, spineActor)
        scene.setStage(mood.pickMoodReaction())
        runSubScriptWithCallback(scene, onMainDone)
    }

    fun runGrandpaAction(startStep: Int = 0) {
        releaseScript()
        updateSeasonVariant()
        val scene = GrandpaAction(this, spineActor, startStep)
        scene.setStage(mood.pickMoodReaction())
        runSubScriptWithCallback(scene, onMainDone)
    }

    fun runWander(startStep: Int) {
        releaseScript()
        updateSeasonVariant()
        val scene = GrandpaWander(this, spineActor, mood, startStep)
        scene.setStage(mood.pickMoodReaction())
        runSubScriptWithCallback(scene, onMainDone)
    }

    fun runArtist(startStep: Int) {
        releaseScript()
        updateSeasonVariant()
        val scene = GrandpaArtist(this, spineActor, startStep)
        scene.setStage(mood.pickMoodReaction())
        runSubScriptWithCallback(scene, onMainDone)
    }

    fun runRandomWoodcutter(startStep: Int) {
        releaseScript()
        updateSeasonVariant()
        val variant = randomizer.nextInt(3)
        val scene = GrandpaWoodcutter(this, spineActor, mood, startStep)
        scene.setStage(mood.pickMoodReaction())
        runSubScriptWithCallback(scene, onMainDone)
    }

    fun runWoodcutter(startStep: Int) {
        releaseScript()
        updateSeasonVariant()
        val scene = GrandpaWoodcutter(this, spineActor, mood, startStep)
        scene.setStage(mood.pickMoodReaction())
        runSubScriptWithCallback(scene, onMainDone)
    }

    fun runGarden(startStep: Int) {
        releaseScript()
        updateSeasonVariant()
        runSubScriptWithCallback(GrandpaGardenScene(this, spineActor, mood, startStep), onMainDone)
    }

    fun runRest(startStep: Int = 0) {
        releaseScript()
        updateSeasonVariant()
        runSubScriptWithCallback(GrandpaRestScene(this, spineActor, startStep), onMainDone)
    }

    fun runAppleTree(variant: Int, startStep: Int) {
        releaseScript()
        updateSeasonVariant()
        runSubScriptWithCallback(GrandpaAppleTree(this, spineActor, mood, startStep), onMainDone)
    }

    fun runCoffee(startStep: Int) {
        releaseScript()
        updateSeasonVariant()
        runSubScriptWithCallback(GrandpaCoffee(this, spineActor, mood, startStep), onMainDone)
    }

    fun runDigging(startStep: Int) {
        releaseScript()
        updateSeasonVariant()
        runSubScriptWithCallback(GrandpaDigging(this, spineActor, mood, startStep), onMainDone)
    }

    fun runFishing(startStep: Int = 0) {
        releaseScript()
        updateSeasonVariant()
        // createIdleAction always returns a scene, so the second element is non-null here; the
        // season picks winter or summer fishing.
        runSubScriptWithCallback(createIdleAction(startStep).second, onMainDone)
    }

    fun runIceSkating(startStep: Int) {
        releaseScript()
        updateSeasonVariant()
        runSubScriptWithCallback(GrandpaIceSkating(this, spineActor, mood, startStep), onMainDone)
    }

    fun runChore(startStep: Int = 0) {
        releaseScript()
        updateSeasonVariant()
        runSubScriptWithCallback(GrandpaChoreScene(this, spineActor, startStep), onMainDone)
    }

    fun runMower(startStep: Int = 0) {
        releaseScript()
        updateSeasonVariant()
        runSubScriptWithCallback(GrandpaMowerScene(this, spineActor, mood, startStep), onMainDone)
    }

    fun runWalk(startStep: Int) {
        releaseScript()
        updateSeasonVariant()
        runSubScriptWithCallback(GrandpaWalkScene(this, spineActor, mood, startStep), onMainDone)
    }

    fun runPigPursuit() {
        releaseScript()
        updateSeasonVariant()
        runSubScriptWithCallback(GrandpaPigPursuitScene(this, spineActor), onMainDone)
    }

    fun runSled(startStep: Int) {
        releaseScript()
        updateSeasonVariant()
        runSubScriptWithCallback(SledScene(this, spineActor, mood, startStep), onMainDone)
    }

    fun runShaman(startStep: Int) {
        releaseScript()
        updateSeasonVariant()
        runSubScriptWithCallback(ShamanScene(this, spineActor, mood, startStep), onMainDone)
    }

    /**
     * Unlike the run methods, this does not release the current scene first.
     */
    fun playAnimation(animation: String, startStep: Int = 0) {
        updateSeasonVariant()
        runSubScriptWithCallback(GrandpaSingleAnimation(this, spineActor, animation, startStep), onMainDone)
    }

    fun runSki(startStep: Int) {
        releaseScript()
        updateSeasonVariant()
        runSubScriptWithCallback(GrandpaSki(this, spineActor, mood, startStep), onMainDone)
    }

    fun runSunbathe(startStep: Int) {
        releaseScript()
        updateSeasonVariant()
        runSubScriptWithCallback(GrandpaSunbathe(this, spineActor, startStep), onMainDone)
    }

    fun runSwimming(alternate: Boolean, startStep: Int = 0) {
        releaseScript()
        updateSeasonVariant()
        val scene = GrandpaSwimmingActor(this, spineActor, alternate, mood, startStep)
        scene.setStage(mood.pickMoodReaction())
        runSubScriptWithCallback(scene, onMainDone)
    }

    /** The bench scenes: variant 0 plain sitting, 1 guitar, 2 balalaika, 3 a book. */
    fun sitOnBench(variant: Int, startStep: Int = 0) {
        releaseScript()
        updateSeasonVariant()
        val scene = GrandpaBenchScene(this, spineActor, variant, mood, startStep)
        scene.setStage(mood.pickMoodReaction())
        runSubScriptWithCallback(scene, onMainDone)
    }

    fun carryBucket() {
        releaseScript()
        updateSeasonVariant()
        // Always starts the well scene at step 1.
        runSubScriptWithCallback(GrandpaWell(this, spineActor, 1), onMainDone)
    }

    fun flyKite() {
        releaseScript()
        updateSeasonVariant()
        // Always starts the kite scene at step 1.
        runSubScriptWithCallback(GrandpaKite(this, spineActor, 1), onMainDone)
    }

    /** The workout scene's lotus routine. */
    fun doYoga(startStep: Int) {
        releaseScript()
        updateSeasonVariant()
        runSubScriptWithCallback(GrandpaWorkout(this, spineActor, 2, mood), onMainDone)
    }

    /** The workout scene's exercise set. */
    fun workout(startStep: Int) {
        releaseScript()
        updateSeasonVariant()
        runSubScriptWithCallback(GrandpaWorkout(this, spineActor, 0, mood), onMainDone)
    }

    fun pickMushrooms(startStep: Int) {
        releaseScript()
        updateSeasonVariant()
        runSubScriptWithCallback(GrandpaMushroomScene(this, spineActor, startStep), onMainDone)
    }

    /**
     * Grandpa leaves what he is doing: the running scene is released and the next action is
     * picked after the usual wait.
     */
    fun goHome() {
        releaseScript()
        scheduleNextAction()
    }

    /** Whether a scene (not the wait between scenes) is running. */
    fun isRunningScript(): Boolean = (parent as? AbstractHomeScene)?.isRunning == true

    /** The running scene or wait is cancelled and grandpa stands idle; no next action is picked. */
    fun playIdleAnimation() {
        parent?.cancel()
    }

    /** Loops the named animation as a scene of its own. */
    fun startNamedAnimation(name: String) = playAnimation(name)

    override fun doFinish() {
        super.doFinish()
        // This removes the same listener that was added in doStart.
        landscapeView.context.weatherModel.onChange.remove(weatherListener)
    }

    /**
     * The listener is added and the mood synced with the current weather before the first pick, so
     * the first choice sees it. Outside mode 4 and debug builds the first action is picked at
     * once; otherwise the villager waits first.
     */
    override fun doStart() {
        landscapeView.context.weatherModel.onChange.add<Any?>(weatherListener)
        onWeatherChange()
        if (landscapeView.context.mode != 4 && !DebugFlags.isDebug) {
            pickNextAction()
        } else {
            scheduleNextAction()
        }
        super.doStart()
    }

    override fun doTick(delta: Long) {
        super.doTick(delta)
        // delta is divided by 1000 before decay, so a delta of 16 passes 0.016 to decayMood.
        mood.decayMood(delta / 1000f)
    }

    companion object {
        /**
         * Both ranges are inclusive; debug shortens only the default wait, not the mode 4 wait.
         */
        private val defaultRange = if (DebugFlags.isDebug) IntRange(8000, 8001) else IntRange(20000, 30000)
        private val slowRange = IntRange(20000, 30000)
    }
}
