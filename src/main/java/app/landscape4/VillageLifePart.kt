/*
 * Runs the living part of the village landscape. It preloads the fixed spine props: the door,
 * well, stump, tree and extra tree layer, plus a snowman only when one was built within the last
 * week. On attach it builds the characters through VillageSceneBuilder, starts their scripts and
 * subscribes to context, sky and weather changes. Wind strength drives the tree sway and a
 * seasonal storm animation, rain schedules a delayed event on the event bus, and string ids passed
 * to matches start character actions. createPreloadTask must have delivered the required props
 * before onAttached runs. On detach the props are unhooked from their actors, the actors are
 * disposed and the listeners removed, while the props themselves are disposed only in onDispose.
 */
package app.landscape4

import app.spine.SpineActor
import app.chicken.ChickenController
import app.core.DebugFlags
import app.core.DirectionUtils
import v4.Logger
import app.events.EventBus
import app.text2.FontFamilies
import gl.particles.Color4
import gl.particles.Vector2
import navigation.NavGraph as Graph
import app.village2.ActorOffsetHelper
import app.village2.VillageDoorController
import landscape2.LandscapePart
import math.MathUtil
import math.NumberUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ChildZOrderUtil
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.pixi.CircleShape as Circle
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2 as Task
import app.text2.FontStyle
import app.text2.TextFieldFactory
import weather.WeatherController
import weather.WeatherControllerFactory
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import landscape.LandscapeDelta
import road.CatSpawner as ScriptCatController
import village.cow.CowSpawner as ScriptCowController
import app.dog.DogScriptBase as ScriptDogController
import grandma.MoodActor as ScriptGrandmaController
import app.grandpa.AnimalActor as ScriptGrandpaController
import village.horse.GrandpaController as ScriptHorseController
import yo.nativeland.village.tractor.ScriptTractorController

/**
 * Life part for VillageLandscape.
 */
class VillageLifePart(landscape: WinterLandscape, path: String): LandscapePart(landscape, path) {
    lateinit var ball: LandscapeActor
    lateinit var grandpaActor: SpineActor
    lateinit var dogActor: SpineActor
    private lateinit var catActor: SpineActor
    lateinit var horseActor: SpineActor
    lateinit var cowActor: SpineActor
    lateinit var pigActor: SpineActor
    private lateinit var tractorActor: SpineActor
    lateinit var grandmaActor: SpineActor
    /**
     * Preloaded props, set by the callbacks in createPreloadTask; a detach leaves them alive and
     * onDispose disposes them.
     */
    private var door: SpineObject? = null
    private var well: SpineObject? = null
    private var stump: SpineObject? = null
    private var tree: SpineObject? = null
    private var treeAdd: SpineObject? = null
    private var snowman: SpineObject? = null
    lateinit var chickenFlock: ChickenController
    lateinit var doorController: VillageDoorController
    /** The house door, which the home scenes open and close. */
    val house: VillageDoorController
        get() = doorController
    lateinit var benchController: ActorOffsetHelper
    /** Props the characters load for themselves (a cart, a sleigh); those left are disposed with the actors. */
    val loadedProps = ArrayList<SpineActor>()
    val sceneBuilder: VillageSceneBuilder = VillageSceneBuilder(this)
    val effectManager = EventBus()
    /**
     * Created on first access; onInit and onVisibleChanged switch its playback and onDispose
     * disposes it.
     */
    val weatherController: WeatherController by lazy { WeatherControllerFactory.create(context) }
    private val scene = NavGraphOverlay(landscape)
    /**
     * Nav graph node indices; findNearestSpot searches only primaryIndices, and frontExits and
     * backExits take the first and last entries of each list.
     */
    val primaryIndices: List<Int> = listOf(24, 5, 0, 23, 1, 21, 22)
    val secondaryIndices: List<Int> = listOf(39, 38, 37, 43, 15, 11, 42, 29, 30, 31, 32)
    /** The chickens now in the yard: the grandpa counts them by the route node each keeps to. */
    val residents: List<app.entity.Entity>
        get() {
            // Only chickens whose actor currently has a parent are listed, so chickens not in the
            // scene are left out.
            val list = ArrayList<app.entity.Entity>()
            chickenFlock.forEachChicken { if (it.actor.parent != null) list.add(it) }
            return list
        }
    /** Where the dog leaves the view: the ends of the back path (secondaryIndices), left end first. */
    val backExits: List<Int>
        get() = listOf(secondaryIndices.first(), secondaryIndices.last())
    /** The ends of the front road (primaryIndices), left end first. */
    val frontExits: List<Int>
        get() = listOf(primaryIndices.first(), primaryIndices.last())
    /**
     * Id of the storm animation now playing on the extra tree layer, empty when none, so
     * updateStormAnimation sets a new track only when the chosen id changes.
     */
    private var currentStormAnim = ""
    private val contextListener = LandscapeContextListener(this)
    private val skyListener = SkyChangeListener(this)
    private val weatherListener = WeatherChangeListener(this)
    /**
     * Positions in the skin cycles that the tap listeners below step through.
     */
    private var grandpaSkinIndex = 0
    private var horseSkinIndex = 0
    private var grandmaSkinIndex = 0

    private val grandpaSkins: List<String> by lazy(LoopAnimationNames(landscape))

    val grandpaSkinListener: ObjectEventListener<PixiEvent> = object : ObjectEventListener<PixiEvent> {
        override fun onEvent(value: PixiEvent) {
            // Taps arriving after detach are ignored, so a late tap never touches actors released
            // in onDetach.
            if (!this@VillageLifePart.attached) return

            // The index advances before it is used, so with three skins the taps show index 1, 2,
            // 0, 1 and so on. setToSetupPose then resets the bones and slots for the new skin.
            this@VillageLifePart.grandpaSkinIndex += 1
            this@VillageLifePart.grandpaSkinIndex %= this@VillageLifePart.grandpaSkins.size

            this@VillageLifePart.grandpaActor.spineObject.skeleton.setSkin(
                this@VillageLifePart.grandpaSkins[
                    this@VillageLifePart.grandpaSkinIndex]
            )
            this@VillageLifePart.grandpaActor.spineObject.skeleton.setToSetupPose()
        }
    }

    private val grandmaSkins: List<String> by lazy(SwimAnimationNames(landscape))

    val grandmaSkinListener: ObjectEventListener<PixiEvent> = object : ObjectEventListener<PixiEvent> {
        override fun onEvent(value: PixiEvent) {
            if (!this@VillageLifePart.attached) return

            this@VillageLifePart.grandmaSkinIndex += 1
            this@VillageLifePart.grandmaSkinIndex %= this@VillageLifePart.grandmaSkins.size

            this@VillageLifePart.grandmaActor.spineObject.skeleton.setSkin(
                this@VillageLifePart.grandmaSkins[
                    this@VillageLifePart.grandmaSkinIndex]
            )
            this@VillageLifePart.grandmaActor.spineObject.skeleton.setToSetupPose()
        }
    }

    val horseSkinListener: ObjectEventListener<PixiEvent> = object : ObjectEventListener<PixiEvent> {
        override fun onEvent(value: PixiEvent) {
            if (!this@VillageLifePart.attached) return

            val so = this@VillageLifePart.horseActor.spineObject
            // Unlike the other two listeners, this one reads the index before advancing it, so the
            // first tap sets white and the cycle repeats white, grey, brown, black.
            val index = this@VillageLifePart.horseSkinIndex % 4
            this@VillageLifePart.horseSkinIndex += 1
            when (index) {
                0 -> so.skeleton.setSkin("white")
                1 -> so.skeleton.setSkin("grey")
                2 -> so.skeleton.setSkin("brown")
                3 -> so.skeleton.setSkin("black")
                else -> {
                }
            }
            so.skeleton.setToSetupPose()
        }
    }

    override fun onDispose() {
        // A second dispose is an error, not a no-op.
        if (disposed) throw IllegalStateException("LifePart is already disposed")

        door?.dispose()
        well?.dispose()
        stump?.dispose()
        tree?.dispose()
        treeAdd?.dispose()
        snowman?.dispose()
        // Because the delegate is lazy, the weather controller is built here if it was never
        // touched before.
        weatherController.dispose()
        super.onDispose()
    }

    /** The landscape's sound manager, which plays the village sounds. */
    val soundManager: app.sound.SoundManager
        get() = checkNotNull(context.getSoundHandle())

    val villageLandscape: WinterLandscape
        get() = landscape as WinterLandscape

    override fun onInit() {
        // Weather playback starts in step with the part's playing state and afterwards follows
        // visibility.
        this.weatherController.isPlay = this.isPlaying()
    }

    override fun onVisibleChanged(visible: Boolean) {
        this.weatherController.isPlay = visible
    }

    override fun matches(id: String): Boolean {
        // Returns true only when the part is attached, the grandpa has a script and the id is one
        // of the listed actions; otherwise nothing runs and false is returned. Each branch casts
        // the actor's script to its controller type, so it relies on the scripts that onAttached
        // starts.
        if (attached && grandpaActor.script != null && id != null) {
            when (id) {
                "snowman" -> (grandpaActor.script as ScriptGrandpaController).runActionWith(3) {}
                "sunbathe" -> (grandpaActor.script as ScriptGrandpaController).runSunbathe(1)
                "artist" -> (grandpaActor.script as ScriptGrandpaController).runArtist(0)
                "bucket" -> (grandpaActor.script as ScriptGrandpaController).carryBucket()
                "guitar" -> (grandpaActor.script as ScriptGrandpaController).sitOnBench(1, 1)
                "tractor" -> (tractorActor.script as ScriptTractorController).startSpecialEvent()
                "scythe" -> (grandpaActor.script as ScriptGrandpaController).runMower()
                "sleigh" -> (grandpaActor.script as ScriptGrandpaController).runSled(1)
                "tamburin" -> (grandpaActor.script as ScriptGrandpaController).runShaman(1)
                "a" -> (grandpaActor.script as ScriptGrandpaController).pickNextAction()
                "b" -> (grandmaActor.script as ScriptGrandmaController).pickSuitableMood()
                "axe" -> (grandpaActor.script as ScriptGrandpaController).runWoodcutter(1)
                "cat" -> {
                    // The cat script is started only in debug builds, so both the field and the
                    // cast are checked, and a missing script does nothing.
                    if (::catActor.isInitialized) {
                        (catActor.script as? ScriptCatController)?.spawnCat()
                    }
                }
                "cow" -> (cowActor.script as ScriptCowController).spawnRandomCow()
                "cup" -> (grandpaActor.script as ScriptGrandpaController).runCoffee(3)
                "dog" -> (dogActor.script as ScriptDogController).playRandomStart()
                "ski" -> (grandpaActor.script as ScriptGrandpaController).runSki(1)
                "book" -> (grandpaActor.script as ScriptGrandpaController).sitOnBench(3, 1)
                "cart" -> (horseActor.script as ScriptHorseController).startVisit(
                    (if (context2.day.seasonId == "winter") listOf(4, 5) else listOf(2, 3)).random(),
                    true
                )
                "duck" -> (grandpaActor.script as ScriptGrandpaController).runSwimming(true)
                "fish" -> (grandpaActor.script as ScriptGrandpaController).runFishing()
                "kite" -> (grandpaActor.script as ScriptGrandpaController).flyKite()
                "milk" -> (grandmaActor.script as ScriptGrandmaController).changeMoodLevel(2)
                "swim" -> (grandpaActor.script as ScriptGrandpaController).runSwimming(false)
                "tree" -> (grandpaActor.script as ScriptGrandpaController).runAppleTree(0, 1)
                "yoga" -> (grandpaActor.script as ScriptGrandpaController).doYoga(1)
                "bench" -> (grandpaActor.script as ScriptGrandpaController).sitOnBench(0, 1)
                "horse" -> (horseActor.script as ScriptHorseController).startVisit(
                    mutableListOf(0, 1, 6).random(),
                    true
                )
                "house" -> (grandpaActor.script as ScriptGrandpaController).goHome()
                "spade" -> (grandpaActor.script as ScriptGrandpaController).runDigging(1)
                "balalayka" -> (grandpaActor.script as ScriptGrandpaController).sitOnBench(2, 1)
                "mushroom" -> (grandpaActor.script as ScriptGrandpaController).pickMushrooms(1)
                "dog_play" -> (grandpaActor.script as ScriptGrandpaController).runAction(dogActor, 1) {}
                "thinking" -> (grandpaActor.script as ScriptGrandpaController).runWander(1)
                "workout" -> (grandpaActor.script as ScriptGrandpaController).workout(1)
                "pig_chase" -> (grandpaActor.script as ScriptGrandpaController).runPigPursuit()
                "skating" -> (grandpaActor.script as ScriptGrandpaController).runIceSkating(1)
                else -> return false
            }
            return true
        }
        return false
    }

    fun setSnowmanObject(spineObject: SpineObject?) {
        this.snowman = spineObject
    }

    fun placeSleepingDog() {
        // The dog is repositioned only once its assets load, inside this callback. Its script is
        // cancelled, it goes to x -100 at the depth of node 5, and the lying animation is set
        // without looping at time scale 0 and time 0, which holds it on the first frame.
        val moveActor = { _: SpineActor, _: Boolean ->
            val dog = dogActor
            dog.script?.cancel()

            val navNode = navGraph.getNode(5).pos
            dog.worldX = -100.0f
            dog.worldZ = navNode.values[1]
            dog.isVisible = true
            dog.direction = 2

            val spine = dog.spineObject
            spine.alpha = 1.0f
            val entry: SpineTrackEntry = spine.setAnimation(
                0, "idle/lie_default", false)
            entry.setTimeScale(0f)
            entry.setTrackTime(0f)
        }
        dogActor.loadAsync(moveActor)
    }

    fun refreshScene() {
        // Re-applies the nav graph overlay's debug visibility, as onAttached does.
        scene.updateDebugVisibility()
    }

    val navGraph: Graph
        get() = scene.graph

    val seasonTint: Color4
        get() = if (context2.day.seasonId == "winter") {
            // Winter and the other seasons get different tint colours.
            Color4(0f, 0f, 0.5019608f, 0.13725491f)
        } else {
            Color4(0f, 0f, 0f, 0.27450982f)
        }

    override fun onAttached() {
        super.onAttached()
        Logger.info("LifePart.doAfterAttach()")

        ChildZOrderUtil.install(container)
        if ((landscape as WinterLandscape).isBallEnabled()) {
            createBall()
        }

        scene.updateDebugVisibility()
        currentStormAnim = ""

        // The three listeners added here are removed together in onDetach, so each attach must be
        // paired with one detach.
        landscape.context.changeEvent.add(contextListener)

        landscape.scene.getSkyMask().changeEvent.add(skyListener)
        landscape.context.weatherModel.onChange.add(weatherListener)

        // The door, bench and chicken controllers are created before any actor is built or any
        // script starts.
        doorController = VillageDoorController(requiredContext)
        benchController = ActorOffsetHelper(requiredContext)
        chickenFlock = ChickenController(requiredContext)

        grandpaActor = sceneBuilder.createGrandpa()
        dogActor = sceneBuilder.createDog()
        horseActor = sceneBuilder.createHorse()
        cowActor = sceneBuilder.createCow()
        pigActor = sceneBuilder.createPig()
        catActor = sceneBuilder.createCat()
        tractorActor = sceneBuilder.createTractor()
        grandmaActor = sceneBuilder.createGrandma()

        sceneBuilder.setupTapHandlers()

        // Scripts start only after setupTapHandlers, and each actor runs its own controller. The
        // grandpa's script is not started here, and the cat's is started only in debug builds.
        dogActor.runScript(ScriptDogController(dogActor))
        val horseScript = ScriptHorseController(horseActor)
        horseActor.runScript(horseScript)
        val cowScript = ScriptCowController(cowActor)
        cowActor.runScript(cowScript)
        val tractorScript = ScriptTractorController(tractorActor)
        tractorActor.runScript(tractorScript)

        val grandma = ScriptGrandmaController(grandmaActor)
        grandmaActor.runScript(grandma)
        if (DebugFlags.isDebug) {
            catActor.runScript(ScriptCatController(catActor))
        }

        // Chickens are refreshed once now, then again on every whole-context or day change.
        chickenFlock.refresh()

        // checkNotNull fails if the preload task has not delivered these props; only the snowman
        // may be absent.
        sceneBuilder.addDoor(checkNotNull(door))
        sceneBuilder.addWell(checkNotNull(well))
        sceneBuilder.addStump(checkNotNull(stump))
        sceneBuilder.addTree(checkNotNull(tree))
        sceneBuilder.addTreeAdd(checkNotNull(treeAdd))
        sceneBuilder.addSnowman(snowman)

        // Applies the current wind at once instead of waiting for the next change event.
        updateStormAnimation(null)
    }

    // Debug marker showing a coloured circle in the scene
    private fun createBall() {
        val sprite = Circle()
        sprite.color = 0xFFFF00
        sprite.setAngle(20.0f)

        val actor: LandscapeActor = LandscapeActor(requiredContext, sprite)
        ball = actor
        actor.name = "ball"
        actor.isZOrderUpdateEnabled = true

        val fontStyle = FontStyle(FontFamilies.textFont, 15)

        val textField = TextFieldFactory.create(fontStyle)
        // The label starts empty, sits 10 units to the right and is aligned to the circle's
        // vertical pivot.
        textField.text = ""
        textField.x = 10.0f
        textField.pivotY = sprite.pivotY
        actor.addChild(textField)

        container.addChild(actor)

        actor.worldZ = 250.0f
        actor.worldX = 0.0f
        actor.worldY = 0.0f
    }

    private fun disposeActors() {
        chickenFlock.clearChickens()
        // Order of disposal: chickens are cleared first, then the container's children, then
        // leftover props, then each character. The isDisposed checks keep any actor from being
        // disposed twice, and the cat and grandma are also checked for initialization.
        container.disposeChildren()
        loadedProps.filter { !it.isDisposed }.forEach { it.dispose() }
        loadedProps.clear()
        if (!dogActor.isDisposed) {
            dogActor.dispose()
        }
        if (::catActor.isInitialized && !catActor.isDisposed) {
            catActor.dispose()
        }
        if (!horseActor.isDisposed) {
            horseActor.dispose()
        }
        if (!cowActor.isDisposed) {
            cowActor.dispose()
        }
        if (!pigActor.isDisposed) {
            pigActor.dispose()
        }
        if (!tractorActor.isDisposed) {
            tractorActor.dispose()
        }
        if (::grandmaActor.isInitialized && !grandmaActor.isDisposed) {
            grandmaActor.dispose()
        }
        if (!grandpaActor.isDisposed) {
            grandpaActor.dispose()
        }
    }

    fun onLandscapeContextChange(event: Event?) {
        // The cast assumes every context change event carries a LandscapeDelta. Chickens are
        // refreshed only for full or day changes.
        val delta = (event as DeltaEvent).delta as LandscapeDelta
        if (delta.all || delta.day) {
            chickenFlock.refresh()
        }
    }

    fun onWeatherChange(event: Any?) {
        // While it rains, a single "rain" event is scheduled with delay 8000, and no second one is
        // added while it is pending. Once rain stops, any pending ones are cancelled.
        if (context2.weatherModel.sky.precipitation.isRain()) {
            if (!effectManager.hasEvent("rain")) {
                effectManager.schedule(EventBus.Event("rain", null), 8000)
            }
            return
        }
        effectManager.cancelEvents("rain")
    }

    fun updateStormAnimation(event: Event?) {
        var factor: Float
        val speed: Float
        // Direction is the wind's sign, and the factor is the squared strength clamped to 0..1. A
        // speed of 10 gives 100 × 0.6125 / 137.8125 ≈ 0.44, and the factor reaches 1 at speed 15,
        // since 225 × 0.6125 = 137.8125.
        val direction = Math.signum(landscape.context.windSpeed)

        factor = Math.abs(landscape.context.windSpeed)
        factor = (factor * factor * 0.6125f) / 137.8125f
        factor = Math.min(Math.max(factor, 0.0f), 1.0f)

        val treeSkeleton = tree ?: return
        val track = treeSkeleton.state?.getCurrent(1) ?: return
        // Track 1 of the tree is blended by the signed factor, so wind from the other side sways
        // the tree the opposite way. Without the tree or that track, the whole update stops here.
        track.setAlpha(-direction * factor)

        val treeAddActor = container.getChildByName("tree_add_spn") as? Actor ?: return
        val treeAddSkeleton = treeAdd ?: return

        val state = treeAddSkeleton.state ?: return
        // The extra tree layer faces the wind: direction 1 for positive wind, 2 otherwise,
        // including zero.
        treeAddActor.direction = if (direction > 0.0f) 1 else 2
        var currentTrack = state.getCurrent(0)

        val seasonId = landscape.context.day.seasonId
        // A factor below 0.2 means no storm; above that, three bands pick a seasonal animation.
        // For example, 0.44 picks winter_storm_snow2 in winter and autumn_storm_leaf2 otherwise.
        val animationId = if (seasonId == "winter") {
            when {
                factor < 0.2f -> ""
                factor < 0.333f -> "winter_storm_snow"
                factor < 0.666f -> "winter_storm_snow2"
                else -> "winter_storm_snow3"
            }
        } else {
            when {
                factor < 0.2f -> ""
                factor < 0.333f -> "autumn_storm_leaf"
                factor < 0.666f -> "autumn_storm_leaf2"
                else -> "autumn_storm_leaf3"
            }
        }

        if (animationId == "") {
            // With no storm, the running track stops looping instead of being cut off. A new
            // animation is set only when the id differs, so a steady wind does not restart it.
            currentTrack?.setLoop(false)
            currentStormAnim = ""
        } else if (currentStormAnim != animationId) {
            currentStormAnim = animationId
            currentTrack = state.setAnimation(0, animationId, true)
        }
        // Time scale grows from 0.35 with the factor normalised over 0.2..1, and it applies to the
        // new track or the current one.
        speed = MathUtil.normalize(factor, 0.2f, 1.0f)
        currentTrack?.setTimeScale(0.35f + (speed * 1.2f))
    }

    private fun removeSpineObject(child: DisplayObject?, spineObject: SpineObject?) {
        // Missing or disposed host actors are skipped, and the spine object is only removed from
        // its actor, not disposed.
        val actor = child as? Actor ?: return
        if (actor.isDisposed) return
        if (spineObject != null) {
            actor.removeChild(spineObject)
        }
    }

    override fun onDetach() {
        Logger.info("LifePart.doDetach()")
        // Props are unhooked from their host actors before disposeActors runs, leaving them to be
        // disposed in onDispose.
        removeSpineObject(container.getChildByName("door"), door)
        removeSpineObject(container.getChildByName("well_spn"), well)
        removeSpineObject(container.getChildByName("stump_spn"), stump)
        removeSpineObject(container.getChildByName("tree_spn"), tree)
        removeSpineObject(container.getChildByName("tree_add_spn"), treeAdd)
        // The snowman lookup tolerates a missing child, since the snowman is loaded only when
        // recent.
        removeSpineObject(container.getChildByNameOrNull("snowman_spn"), snowman)
        disposeActors()
        landscape.context.changeEvent.remove(contextListener)
        landscape.scene.getSkyMask().changeEvent.remove(skyListener)
        landscape.context.weatherModel.onChange.remove(weatherListener)

        // The event bus is stopped and disposed last, after the weather listener that schedules on
        // it has been removed.
        effectManager.stop()
        effectManager.dispose()
    }

    private fun isSnowmanRecent(): Boolean {
        val gmt = context2.moment.gmt
        val customJson = checkNotNull(landscape.info).customJson
        // A missing timestamp reads as 0, which puts the snowman far outside the window. For
        // example, a snowman built three days ago gives 259,200,000 ms, which is within the
        // 604,800,000 ms week, so it is loaded.
        val timestamp = JsonUtils.getLongOrDefault(customJson, "snowman_build_timestamp", 0L)
        val week = 86400000L * 7
        return gmt - timestamp <= week
    }

    fun findNearestSpot(pos: Vector2, excludeDirection: Int, minDistance: Float): Int {
        var bestIndex = -1
        var bestDistance = Float.MAX_VALUE

        // Keeps primary nodes on the side of pos given by the sign of excludeDirection and at
        // least minDistance away horizontally, and returns the horizontally closest, or -1 if none
        // qualifies. For example, with pos x 100, sign +1, minDistance 60 and nodes at x 150 and
        // 300, 150 is too close (50), so 300 wins at 200. On equal distance, the later node in the
        // list wins.
        for (index in this.primaryIndices) {
            val node = navGraph.getNode(index)
            val dx = node.pos.values[0] - pos.values[0]

            val direction = DirectionUtils.toSign(excludeDirection)
            val signedDx = NumberUtil.sign(dx)
            if (direction != signedDx) continue

            if (Math.abs(dx) < minDistance) continue
            if (Math.abs(dx) > bestDistance) continue

            bestIndex = index
            bestDistance = Math.abs(dx)
        }
        return bestIndex
    }

    override fun createPreloadTask(): Task {
        val task = CompositeTask()
        // Each loader's callback stores its object, and a null for a required prop raises an
        // error. The task is started here before being returned, and the snowman is added only if
        // it was built within the last week.
        task.add(sceneBuilder.loadDoor { spineObject: SpineObject? -> this.door = spineObject ?: error("Required value was null.") })
        task.add(sceneBuilder.loadWell { spineObject: SpineObject? -> this.well = spineObject ?: error("Required value was null.") })
        task.add(sceneBuilder.loadWoodLog { spineObject: SpineObject? -> this.stump = spineObject ?: error("Required value was null.") })
        task.add(sceneBuilder.loadTree { spineObject: SpineObject? -> this.tree = spineObject ?: error("Required value was null.") })
        task.add(sceneBuilder.loadTreeAdd { spineObject: SpineObject? -> this.treeAdd = spineObject ?: error("Required value was null.") })
        if (isSnowmanRecent()) {
            task.add(sceneBuilder.loadSnowman { spineObject: SpineObject? -> this.setSnowmanObject(spineObject) })
        }
        task.start()
        return task
    }
}
