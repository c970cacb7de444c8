/*
 * Runs a town street with a single straight road, pedestrians, ghosts and benches, and creates no
 * vehicle controller. createPreloadTask must run before onStart, because onStart reads the actor
 * sprite tree and armature factories from the load task it creates. onStart lays out the road and
 * adds lanterns, four benches, flowers and three passenger zones, then registers the station's
 * house and terminal doors as spawn and start points. onTrainArrived spawns passengers in those
 * zones, onUpdate keeps the first bench in step with the rain, and disposeEffects clears the zones
 * and removes each seated person with a one-in-two chance.
 */
package app.landscape.scenery

import app.landscape.widgets.DecorSprite
import app.man.script.ManRouteScript
import app.street.ActorAssetLoadTask
import app.street.GhostSpawner
import app.street.GridCell
import app.street.ManSpawner
import app.street.MotorbikeTraffic
import app.street.StreetBase
import app.street.StreetDoor
import app.street.StreetLife
import app.street.Street
import app.lantern.Lanterns
import app.train.PassengerTrain
import landscape.LandscapeDelta
import landscape2.OptionalVector3
import app.core.Size
import app.config.flags.Disposable
import rs.lib.mp.task.Task2
import seating.StreetBench
import random.RandomSource

class TownStreetLandscape(path: String): StreetLife(path) {
    private lateinit var bench1: StreetBench

    private lateinit var classicTownActorsPreloadTask: ActorAssetLoadTask

    /**
     * The only street, which onStart copies into roads. Code below reads it back as roads[0] or
     * streets[0] cast to Street, so that cast fails if any other kind of street comes first.
     */
    val streetSegments = arrayOf<StreetBase>(Street(0.0f, 1800.0f, 780.0f, 790.0f))
    /**
     * There are no intersections, so layoutRoads gets an empty array.
     */
    private val extraObjects = arrayOf<GridCell>()

    override fun createMenController(): ManSpawner {
        return PedestrianSpawner(this)
    }

    /**
     * Ghosts get four fixed points given as X and Z only.
     */
    override fun createExtraController(): GhostSpawner? {
        return GhostSpawner(this).apply {
            val f = OptionalVector3.Factory
            vectorPoints = arrayOf(
                f.createXZ(714f, 1166f),
                f.createXZ(900f, 1018f),
                f.createXZ(900f, 1145f),
                f.createXZ(665f, 982f),
            )
        }
    }

    /**
     * Wraps ten doors (houses 1–5, 7 and 8 plus three terminal doors) as StreetDoors on the one
     * street, and registers each one as both a spawn point and a start point. This needs the
     * landscape to be a StationLandscape, otherwise the cast throws ClassCastException.
     */
    private fun placeGates() {
        val segment = streets[0] as Street
        val station = landscape as StationLandscape
        val doors = arrayOf(
            StreetDoor(this, station.houseLine.houseOne.door, "house1", segment, null),
            StreetDoor(this, station.houseLine.houseTwo.door, "house2", segment, null),
            StreetDoor(this, station.houseLine.houseThree.door, "house3", segment, null),

            StreetDoor(this, station.houseLine.terminal.door1, "terminal1", segment, null),
            StreetDoor(this, station.houseLine.terminal.door2, "terminal2", segment, null),
            StreetDoor(this, station.houseLine.terminal.door3, "terminal3", segment, null),

            StreetDoor(this, station.houseLine.houseFour.door, "house4", segment, null),
            StreetDoor(this, station.houseLine.houseFive.door, "house5", segment, null),

            StreetDoor(this, station.houseLine.houseSeven.door, "house7", segment, null),
            StreetDoor(this, station.houseLine.houseEight.door, "house8", segment, null),
        )
        for(door in doors) {
            addSpawnLocation(door)
            addStartLocation(door)
        }
    }
    override fun createVehicleController(): MotorbikeTraffic? {
        return null
    }

    override fun onStart() {
        // Both values come from the task made in createPreloadTask; if that task was never
        // created, the lateinit access throws.
        actorsSpriteTree = classicTownActorsPreloadTask.getSpriteTree()
        armatureFactories = classicTownActorsPreloadTask.getArmatureFactoryCollection()
        roads = arrayListOf(*streetSegments)
        intersections = arrayListOf(*extraObjects)
        layoutRoads(streetSegments, extraObjects)

        val station = landscape as StationLandscape
        // checkNotNull throws IllegalStateException when the context has no projector.
        val projection = checkNotNull(requiredContext.projector)
        // The lanterns get the projected depth at scaled y 1165, divided by the projection's
        // scale.
        val depth = projection.depthAt(scaleFactor * 1165)
        Lanterns(1, 5, depth / projection.scale, station.windModel).also {
            add(it)
        }

        val segment = roads[0] as Street
        sceneScale = segment.z1

        // Both values are scaled positions; with scaleFactor 0.5 they are 395.5 and 575. All four
        // benches share them and differ only in name, screen range and weather handling.
        val background = 791 * scaleFactor
        val centralY = 1150 * scaleFactor
        bench1 = StreetBench(this, segment, "bench1", 170f, 2).also {
            it.worldZ = background
            pseudoZMeters = background
            it.seatFraction = 0.5f
            it.worldX = centralY
            it.screenXRange = Size(320 * scaleFactor, 340 * scaleFactor)
            add(it)
            // the first bench can only be used while it is not raining
            val weatherScript = !context.weatherModel.sky.precipitation.isRain()
            it.setEnabled(weatherScript)
            // Bench1 is registered for seating only while it is dry, and onUpdate keeps that
            // registration current later on.
            if (weatherScript) addBench(it)
        }

        // Benches 2–4 have weatherCheck off and are always registered.
        StreetBench(this, segment, "bench2", 170f, 2).also {
            it.weatherCheck = false
            it.worldZ = background
            pseudoZMeters = background
            it.seatFraction = 0.5f
            it.worldX = centralY
            it.screenXRange = Size(489 * scaleFactor, 512 * scaleFactor)
            add(it)
            addBench(it)
        }

        StreetBench(this, segment, "bench3", 170f, 2).also {
            it.weatherCheck = false
            it.worldZ = background
            pseudoZMeters = background
            it.seatFraction = 0.5f
            it.worldX = centralY
            it.screenXRange = Size(592 * scaleFactor, 612 * scaleFactor)
            add(it)
            addBench(it)
        }

        StreetBench(this, segment, "bench4", 170f, 2).also {
            it.weatherCheck = false
            it.worldZ = background
            pseudoZMeters = background
            it.seatFraction = 0.5f
            it.worldX = centralY
            it.screenXRange = Size(874 * scaleFactor, 905 * scaleFactor)
            add(it)
            addBench(it)
        }

        DecorSprite("flowers", 170f).also {
            add(it)
            it.pseudoZMeters = background
        }

        // These are three passenger zones on the street, given the scaled bounds 110–365, 450–640
        // and 800–1000 together with the street's z2 and z1. onTrainArrived picks its starting
        // spots from this list.
        disposables.add(Disposable(this, segment, 110 * scaleFactor, segment.z2, 365 * scaleFactor, segment.z1))
        disposables.add(Disposable(this, segment, 450 * scaleFactor, segment.z2, 640 * scaleFactor, segment.z1))
        disposables.add(Disposable(this, segment, 800 * scaleFactor, segment.z2, 1_000 * scaleFactor, segment.z1))

        // Runs last, after the road and zones are set up.
        placeGates()
    }

    /**
     * Returning true marks q, w and e as handled even though w and e do nothing; any other key
     * returns false.
     */
    override fun matches(key: String): Boolean {
        if (key == "q") { onKeyQ(); return true }
        if (key == "w") { onKeyW(); return true }
        if (key == "e") { onKeyE(); return true }
        return false
    }

    private fun onKeyQ() {
        motorbikeTraffic?.spawn(false)
    }

    private fun onKeyW() {

    }

    private fun onKeyE() {

    }

    fun onTrainArrived(train: PassengerTrain) {
        val manager = checkNotNull(menController)
        // each passenger walks from a platform spot either to a street entrance or to a random location
        for(k in 0 until (train.getTimeFactor() * 12).toInt()) {
            val man = manager.createIdleMan()
            // nextDouble is in [0, 1), so the index stays within 0..size−1; with three zones, 0.7
            // gives index 2. An empty disposables list would throw here.
            val startIndex = (RandomSource.nextDouble() * disposables.size).toInt()
            val start = disposables[startIndex]
            val startLocation = start.createRandomLocation()
            // About 30% of passengers head for a street entrance; the rest go to a random street
            // location.
            val finish = if (0.3 > RandomSource.nextDouble()) {
                val segment = roads[0] as Street
                // The entrance side follows the start point's half of the view: with viewWidth
                // 1000, x = 400 gives side 1 and x = 600 gives side 2.
                val side = if (startLocation.x < landscape.viewWidth / 2f) 1 else 2
                manager.randomiseStreetEntrance(segment, side)
            } else
                manager.randomiseStreetLocation(null)
            val route = manager.pathFinder.findRoute(startLocation, finish)
            man.runScript(ManRouteScript(man, route))
        }
    }

    /**
     * The rain is checked on every update. The bench is added or removed only when its
     * registration differs from the weather, so it is never added twice.
     */
    override fun onUpdate(delta: LandscapeDelta) {
        super.onUpdate(delta)
        val weatherScript = !context.weatherModel.sky.precipitation.isRain()
        bench1.setEnabled(weatherScript)
        if (containsBench(bench1) != weatherScript) {
            if (weatherScript)
                addBench(bench1)
            else
                removeBench(bench1)
        }
    }

    override fun createPreloadTask(): Task2 {
        // The task is kept in a field because onStart reads its results later.
        classicTownActorsPreloadTask = ActorAssetLoadTask(context, "assets://landscape/share/town/town_actors", 1.7916666f)
        return classicTownActorsPreloadTask
    }

    fun disposeEffects() {
        for(props in disposables) {
            props.disposeMen()
        }

        for (bench in benches) {
            for (seat in bench.seats) {
                val man = seat.occupant
                // Only people who are actually sitting are considered, and each is disposed with
                // probability 0.5.
                if (man != null && seat.sitting) {
                    if (RandomSource.nextDouble() < 0.5)
                        man.dispose()
                }
            }
        }
    }

}
