/*
 * Holds the living street scene: it lays out roads and intersections, keeps spawn and start
 * locations by id, and tracks benches and the actors drawn in its container. onAttached builds the
 * creature context and particles and, only when armature factories are present, the men, car and
 * other spawners, picked by static switches. Actors enter through addActor, which puts them in the
 * list and the container and hands men and cars to their controllers. Actors are taken out again
 * by removeActor or by their own dispose event. onDetach disposes every actor before stopping the
 * spawners, and a tap on the stage makes nearby creatures bounce.
 */
package app.street

import app.anim.ArmatureFactoryRegistry
import app.man.script.Man
import cafe.CafeManager
import app.street.creature.ColorScheme
import app.street.creature.CreatureContext
import app.core.DebugFlags
import app.core.Log2
import gl.particles.Vector2
import landscape.LandscapeDelta
import landscape2.LandscapePart
import landscape2.LandscapeParticles
import app.config.flags.Disposable
import math.MathUtil
import random.RandomSource
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.gl.actor.PseudoZSorter
import rs.lib.mp.pixi.PixiEvent as RsMotionEvent
import rs.lib.mp.pixi.SpriteTree
import seating.Bench
import seating.StreetBench
import valrarex.CarActor
import valrarex.LaneBounds
import yo.lib.mp.gl.landscape.actor.LandscapeActor

abstract class StreetLife(name: String): LandscapePart(name) {

    lateinit var creatureContext: CreatureContext
    lateinit var roads: List<StreetBase>
    lateinit var intersections: List<GridCell>
    /**
     * Positions in the roads list, not in streets, split by whether the street has lanes.
     */
    lateinit var manStreetIndices: MutableList<Int>
    lateinit var carStreetIndices: MutableList<Int>
    @JvmField
    var streets = ArrayList<Street>()
    @JvmField
    var avenues = ArrayList<Avenue>()
    /**
     * Filled by registerLocation and read by getLocation; a later location with the same id
     * replaces the earlier one.
     */
    private val locationsById = HashMap<String, StreetLocation>()
    @JvmField
    var startLocations = ArrayList<SpawnSource>()
    @JvmField
    var spawnLocations = ArrayList<SpawnSource>()
    @JvmField
    var benches = ArrayList<Bench>()
    @JvmField
    var sittingBenches = ArrayList<StreetBench>()
    @JvmField
    var disposables = ArrayList<Disposable>()
    /**
     * Reread from the location info on attach and on every update.
     */
    var trafficSide = 2
        private set
    @JvmField
    var dirty = false
    @JvmField
    var sceneScale = Float.NaN
    @JvmField
    var armatureFactories: ArmatureFactoryRegistry? = null
    lateinit var actorsSpriteTree: SpriteTree
    /**
     * Each actor here is also a child of the container; verifyActorParent checks that the two
     * agree.
     */
    private val actors = ArrayList<LandscapeActor>()
    lateinit var menController: ManSpawner
    var carController: StreetCarManager? = null
        private set
    var catSpawner: CatSpawner? = null
        private set
    var dogSpawner: DogSpawner? = null
        private set
    var bikeManSpawner: BikeManSpawner? = null
        private set
    var womanSpawner: WomanSpawner? = null
        private set
    var motorbikeTraffic: MotorbikeTraffic? = null
        private set
    private var ghostSpawner: GhostSpawner? = null

    init {
        // in debug builds a single switch drives all the actor flags
        if (DebugFlags.enabled) {
            val enabled = ALL_ACTORS_ENABLED
            SCENE_OBJECTS_ENABLED = enabled
            MEN_UPDATES_ENABLED = enabled
            TRAFFIC_UPDATES_ENABLED = enabled
        }
    }

    /**
     * Actors disposed elsewhere are removed here; removeActor also unsubscribes this listener.
     */
    private val actorDisposedListener = object : ObjectEventListener<Any?> {
        override fun onEvent(objectEvent: Any?) {
            val e = objectEvent as ActorEvent
            val actor = e.actor as LandscapeActor
            removeActor(actor)
        }

    }

    var landscapeParticles: LandscapeParticles? = null
        private set

    /** The view the street stands in, the scale of its vectors, and the container of its actors. */
    val landscapeView: landscape2.LandscapeView3
        get() = requiredContext
    val landscapeScale: Float
        get() = scaleFactor
    val actorsContainer: rs.lib.mp.pixi.DisplayObjectContainer
        get() = container
    var ambientSource: CafeManager? = null
    /**
     * True only inside onDetach, so that addActor throws if called while actors are being torn
     * down.
     */
    private var detaching = false

    protected open fun createCarController(): StreetCarManager? {
        return null
    }

    protected open fun createMenController(): ManSpawner {
        return ManSpawner(this)
    }

    protected open fun createVehicleController(): MotorbikeTraffic? {
        return MotorbikeTraffic(this)
    }

    protected abstract fun createExtraController(): GhostSpawner?

    override fun onAttached() {
        // Orders the container's children by pseudo depth before any actor is created.
        PseudoZSorter.sortByPseudoZ(this.container)
        this.creatureContext = CreatureContext(this)
        this.landscapeParticles = LandscapeParticles(this.requiredContext)
        updateTrafficSide()
        // Without armature factories the scene attaches with no spawners, no cars and no stage
        // motion listener.
        if (this.armatureFactories == null) {
            return
        }
        // menController stays uninitialised when the early return is taken, which is why other
        // methods check isInitialized before using it.
        this.menController = this.createMenController()
        if (MEN_UPDATES_ENABLED) {
            this.menController.start()
        }
        this.carController = this.createCarController()
        if (TRAFFIC_UPDATES_ENABLED) {
            this.carController?.update()
        }
        if (SCENE_OBJECTS_ENABLED) {
            this.catSpawner = CatSpawner(this).apply { start() }
            this.dogSpawner = DogSpawner(this).apply { start() }
            this.bikeManSpawner = BikeManSpawner(this).apply { start() }
            this.motorbikeTraffic = this.createVehicleController()
            this.motorbikeTraffic?.start()
            this.womanSpawner = WomanSpawner(this).apply { start() }
            this.ghostSpawner = this.createExtraController()
            this.ghostSpawner?.start()
        }
        this.ambientSource?.updateVases()
        val stage = requiredContext.landscape.requireStage()
        // The bound reference is removed again in onDetach.
        stage.onMotion.add(this::onStageMotion)
    }

    /**
     * Every motion event is marked stopped; a bounce is started only when it reports up and not
     * active. The stage point is converted into container coordinates in place.
     */
    private fun onStageMotion(event: RsMotionEvent?) {
        val e = event as RsMotionEvent
        e.stopped = true
        if (e.isUp && !e.isActive) {
            val v = Vector2(e.x, e.y)
            container.globalToLocal(v, v)
            updateNearbyActors(v)
        }
    }

    /**
     * Gathers non-frozen colour-scheme actors plus chair occupants and bounces those within 150
     * units, with strength falling linearly with distance. Example: at distance 0 the amplitude is
     * 42 and the start delay 100; at 75 they are 22 and 50. The duration is always 150.
     */
    private fun updateNearbyActors(v: Vector2) {
        val creatures = ArrayList<ColorScheme>()
        for (actor in actors) {
            if (actor is ColorScheme && !actor.isFrozen) {
                creatures.add(actor)
            }
        }
        ambientSource?.chairs?.forEach {
            val man = it.occupant
            if (man != null) {
                creatures.add(man)
            }
        }
        for (creature in creatures) {
            val d = MathUtil.distance(v.toArray()[0], v.toArray()[1], creature.x, creature.y)
            val far = d < 150f
            if (far) {
                val r = 150f
                val value = r - d
                creature.setAmplitude(2 + 40f * value / r)
                creature.setStartDelay(100f * value / r)
                creature.setDuration(r)
                creature.startBounce()
            }
        }
    }

    /**
     * Needs at least one spawn location. If the random pick is x, the next index is taken,
     * wrapping around. Example: with four locations a pick of 3 that equals x becomes 0. With a
     * single location x is returned anyway.
     */
    fun randomiseGate(x: StreetLocation? = null): SpawnSource {
        var i = (spawnLocations.size * RandomSource.next()).toInt()
        val location = spawnLocations[i]
        if (location === x) {
            i = (i + 1) % spawnLocations.size
        }
        val gate1 = spawnLocations[i]
        return gate1
    }

    /**
     * Clears the id lookup and spawn list and resets the armature registry; the start locations
     * and benches are left as they are.
     */
    override fun onDispose() {
        locationsById.clear()
        spawnLocations.clear()
        for (d in disposables) {
            d.clearAll()
        }
        ambientSource?.dispose()
        ambientSource = null
        armatureFactories?.reset()
        armatureFactories = null
    }

    override fun onUpdate(delta: LandscapeDelta) {
        updateTrafficSide()
    }


    fun addBench(bench: Bench) {
        if (bench is StreetBench) {
            this.sittingBenches.add(bench)
        }
        this.benches.add(bench)
    }

    fun removeBench(bench: Bench) {
        if (bench is StreetBench) {
            this.sittingBenches.remove(bench)
        }
        this.benches.remove(bench)
    }

    fun addStartLocation(location: SpawnSource) {
        startLocations.add(location)
        registerLocation(location)
    }

    fun addSpawnLocation(location: SpawnSource) {
        spawnLocations.add(location)
        registerLocation(location)
    }

    fun registerLocation(location: StreetLocation) {
        // Every registered location must carry an id, otherwise checkNotNull throws.
        locationsById[checkNotNull(location.locationId)] = location
    }

    /**
     * Throws on a duplicate or during detach. Men reach the controller only if it exists, while a
     * car with no car controller makes checkNotNull throw.
     */
    fun addActor(actor: LandscapeActor) {
        if (detaching) {
            throw RuntimeException("addActor() called while detaching")
        }
        val index = actors.indexOf(actor)
        if (index != -1) {
            throw RuntimeException("StreetLife.addActor(), actor is already added, skipped")
        }
        actors.add(actor)
        container.addChild(actor)
        if (actor is Man) {
            if (::menController.isInitialized) menController.addMan(actor)
        } else if (actor is CarActor) {
            checkNotNull(carController).addCar(actor)
        }
        actor.onDisposed.add(actorDisposedListener)
    }

    /**
     * Always removes the last actor, so the list shrinks from the end. The count check fails if
     * removeActor did not take out exactly one entry, for example when the actor was no longer
     * listed.
     */
    fun disposeActors() {
        val n = actors.size
        for (i in 0 until n) {
            val actor = actors[actors.size-1]
            if (actor.isDisposed) {
                Log2.log("actor is disposed, actor=$actor")
            }
            val countBefore = actors.size
            removeActor(actor)
            if (countBefore-1 != actors.size) {
                throw RuntimeException("unexpected actors count on dispose")
            }
            actor.dispose()
        }
        actors.clear()
    }

    /**
     * Returns the first Street whose z range, with both ends included, holds z; avenues are
     * skipped.
     */
    fun getStreetAt(z: Float): Street? {
        val n = roads.size
        for (i in 0 until n) {
            val road = roads[i]
            if (road is Street) {
                if (z <= road.z2 && z >= road.z1) {
                    return road
                }
            }
        }
        return null
    }

    fun getLocation(id: String): StreetLocation? {
        return locationsById.get(id)
    }

    fun containsMan(man: Man): Boolean {
        return actors.indexOf(man) != -1
    }

    fun containsBench(bench: Bench): Boolean {
        return benches.contains(bench)
    }

    fun hasSpawnLocations(): Boolean {
        return spawnLocations.size != 0
    }

    /**
     * Coordinates are scaled in place by scaleFactor, so a second call scales them again. Example:
     * with a factor of 2, x1 = 10 becomes 20. Streets and avenues are appended, not replaced, and
     * numbered by kind: street-0, avenue-0 and so on.
     */
    protected fun layoutRoads(roads: Array<StreetBase>, intersections: Array<GridCell>) {
        this.roads = listOf(*roads)
        this.intersections = listOf(*intersections)
        val dx = scaleFactor
        manStreetIndices = ArrayList()
        carStreetIndices = ArrayList()
        val n = roads.size
        for (i in 0 until n) {
            val road = roads[i]
            road.setStreetLife(this)
            if (road is Street) {
                if (road is LaneBounds) {
                    this.carStreetIndices.add(i)
                } else {
                    this.manStreetIndices.add(i)
                }
                this.streets.add(road)
                road.id = "street-" + (streets.size-1)
                road.x1 *= dx
                road.x2 *= dx
                road.z2 *= dx
                road.z1 *= dx
                if (road is LaneBounds) {
                    val laneCount = road.lanes.size
                    for (j in 0 until laneCount) {
                        val slot = road.lanes[j]
                        slot.setStreet(road)
                        slot.setStart(slot.getStart() * dx)
                        slot.setEnd(slot.getEnd() * dx)
                    }
                }
            } else if (road is Avenue) {
                val avenue = road
                this.avenues.add(avenue)
                road.id = "avenue-"+(avenues.size-1)
                road.x1 *= dx
                road.x2 *= dx
                road.z2 *= dx
                road.z1 *= dx
                road.sizeX *= dx
                road.sizeY *= dx
            }
        }
        // Must follow the road loop: b.index is a position in streets and b.count a position in
        // avenues, both filled above.
        for (b in intersections) {
            val street = this.streets.get(b.index)
            val avenue2 = this.avenues.get(b.count)
            street.items.add(b)
            avenue2.items.add(b)
            b.segment = street
            b.setSlice(avenue2)
        }
    }

    /**
     * Returns true when the actor is both a child and listed, and false when it is neither. A
     * mismatch throws.
     */
    fun verifyActorParent(actor: LandscapeActor): Boolean {
        val isChild = actor.parent === this.container
        val isListed = this.actors.indexOf(actor) != -1
        if (isChild == isListed) {
            return isChild
        }
        throw RuntimeException("contract broken, actor=${actor}, actor.parent=${actor.parent}, container=${this.container}, disposed=${actor.isDisposed}")
    }

    /**
     * Works even for actors that are half registered: the container and list are checked
     * separately, and a missing list entry is only logged.
     */
    fun removeActor(actor: LandscapeActor) {
        if (this.container === actor.parent) {
            this.container.removeChild(actor)
        }
        actor.onDisposed.remove(actorDisposedListener)
        val i = actors.indexOf(actor)
        if (i != -1) {
            actors.removeAt(i)
        } else {
            Log2.log("actor not found in myActors, name=${actor.name}")
        }
        if (actor is Man) {
            if (::menController.isInitialized) menController.removeMan(actor)
        } else if (actor is CarActor) {
            checkNotNull(carController).removeCar(actor)
        }
    }

    /**
     * Actors go first, while detaching blocks new ones; the controllers and spawners are then
     * stopped and cleared so that a later attach builds them afresh.
     */
    override fun onDetach() {
        detaching = true
        disposeActors()
        ambientSource?.releaseChairs()
        if (::menController.isInitialized) menController.stop()
        carController?.dispose()
        carController = null
        catSpawner?.stop()
        catSpawner = null
        dogSpawner?.stop()
        dogSpawner = null
        bikeManSpawner?.stop()
        bikeManSpawner = null
        motorbikeTraffic?.stop()
        motorbikeTraffic = null
        womanSpawner?.stop()
        womanSpawner = null
        ghostSpawner?.stop()
        ghostSpawner = null
        this.landscapeParticles?.dispose()
        this.landscapeParticles = null
        val stage = requiredContext.landscape.requireStage()
        stage.onMotion.remove(this::onStageMotion)
        detaching = false
    }

    private fun updateTrafficSide() {
        trafficSide = context2.location.requireInfo().trafficSide
    }

    companion object {
        /**
         * Read only by the debug branch of init, which copies it into the other switches on each
         * construction.
         */
        private var ALL_ACTORS_ENABLED = true
        private var SCENE_OBJECTS_ENABLED = true
        @JvmField
        var MEN_UPDATES_ENABLED = true
        @JvmField
        var TRAFFIC_UPDATES_ENABLED = true

        val menUpdatesEnabled: Boolean
            get() = MEN_UPDATES_ENABLED

        val trafficUpdatesEnabled: Boolean
            get() = TRAFFIC_UPDATES_ENABLED
    }

}
