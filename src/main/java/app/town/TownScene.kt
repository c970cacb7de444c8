/*
 * Sets up a town street scene on top of StreetLife. A preload task fetches actor assets; onStart
 * then takes the sprite tree and armature factories from it, lays out the fixed road segments and
 * grid, and attaches doors, cafe seating and reserved avenue spots. createPreloadTask must run
 * before onStart, which throws if the task is missing. The first three doors are kept so that the
 * names q, w and e passed to matches can deactivate them. Car and ghost controllers get their own
 * spawners and fixed ghost waypoints, and onDispose cancels an unfinished asset load.
 */
package app.town

import app.scene2.TownScene as TownLandscape
import app.street.ActorAssetLoadTask
import app.street.Avenue
import app.street.SpawnSource
import app.street.GhostSpawner
import app.street.GridCell
import app.street.StreetBase
import app.street.StreetDoor
import app.street.StreetLife
import app.street.StreetLocation
import app.street.Street
import app.street.StreetSlot
import app.street.StreetCarManager
import app.town.VehicleSpawner
import cafe.CafeChairLocation
import cafe.CafeManager
import cafe.CafeTable
import app.core.Log2
import landscape2.OptionalVector3
import rs.lib.mp.task.Task2
import valrarex.LaneBounds

class TownScene(path: String) : StreetLife(path) {
    /**
     * Set by createPreloadTask and cleared once onStart has taken its results, so it is non-null
     * only between those two calls.
     */
    private var armatureLoadTask: ActorAssetLoadTask? = null
    /**
     * These hold the first three doors, kept for matches; they are null until setupStreets runs.
     */
    private var doorSpawnerQ: StreetDoor? = null
    private var doorSpawnerW: StreetDoor? = null
    private var doorSpawnerE: StreetDoor? = null

    /**
     * Ten roads in fixed order: indices are relied on elsewhere, e.g. streets[0] must be a
     * LaneBounds with at least one slot and streets[1] a Street.
     */
    private val roadSegments: Array<StreetBase> = arrayOf(
        LaneBounds(-292f, 1500f, 786f, 763f, arrayOf(StreetSlot(1, 786f, 786f), StreetSlot(2, 763f, 763f))),
        Street(-292f, 1500f, 805f),
        Street(-292f, 1500f, 940f),
        LaneBounds(-292f, 1500f, 945f, 945f, arrayOf(StreetSlot(2, 945f))),
        LaneBounds(-292f, 1500f, 1130f, 1130f, arrayOf(StreetSlot(1, 1130f))),
        Street(-292f, 1500f, 1150f),
        Avenue(295f, 290f, 10f, 50f, 1150f, 805f),
        Avenue(510f, 500f, 60f, 50f, 940f, 805f),
        Avenue(570f, 570f, 50f, 40f, 940f, 805f),
        Avenue(847f, 862f, 40f, 58f, 1150f, 805f)
    )

    /**
     * Twenty-two cells: rows 0 and 3 have columns 0 to 5, and rows 1 and 2 have columns 0 to 4.
     */
    private val gridCells = arrayOf(
        GridCell(0, 0), GridCell(1, 0), GridCell(2, 0), GridCell(3, 0), GridCell(4, 0), GridCell(5, 0),
        GridCell(0, 1), GridCell(1, 1), GridCell(2, 1), GridCell(3, 1), GridCell(4, 1),
        GridCell(0, 2), GridCell(1, 2), GridCell(2, 2), GridCell(3, 2), GridCell(4, 2),
        GridCell(0, 3), GridCell(1, 3), GridCell(2, 3), GridCell(3, 3), GridCell(4, 3), GridCell(5, 3)
    )

    init {
        // This is only the initial value; onStart replaces it with the z1 of streets[1].
        sceneScale = 400f
    }

    /**
     * Creates the cafe manager, makes it the ambient source, and places three chairs at two
     * tables, with positions multiplied by scaleFactor. The caller discards the return value, and
     * the manager stays held through ambientSource.
     */
    private fun buildTableSet(): CafeManager {
        val townLandscape = landscape as TownLandscape
        val scale = scaleFactor
        val street = streets[1] as Street
        val cafeManager = CafeManager(this)
        ambientSource = cafeManager
        cafeManager.setContainerName("cafe")
        cafeManager.setLightingState(townLandscape.houseLine1.house3.cafeRoom)
        val table1 = CafeTable("table1")
        cafeManager.addTable(table1)
        val cafeChairLocation = CafeChairLocation(
            "chair1",
            street,
            335f * scale,
            825f * scale,
            337f * scale,
            1139f * scale,
            1
        )
        cafeChairLocation.cafe = cafeManager
        cafeChairLocation.table = table1
        cafeManager.addChair(cafeChairLocation)
        val table2 = CafeTable("table2")
        cafeManager.addTable(table2)
        val table2Chair1 = CafeChairLocation(
            "chair2",
            street,
            360f * scale,
            825f * scale,
            358f * scale,
            1140.5f * scale,
            2
        )
        table2Chair1.cafe = cafeManager
        table2.chairs.add(table2Chair1)
        table2Chair1.table = table2
        cafeManager.addChair(table2Chair1)
        val table2Chair2 = CafeChairLocation(
            "chair3",
            street,
            391f * scale,
            825f * scale,
            394f * scale,
            1140.5f * scale,
            1
        )
        table2Chair2.cafe = cafeManager
        table2.chairs.add(table2Chair2)
        table2Chair2.table = table2
        cafeManager.addChair(table2Chair2)
        return cafeManager
    }

    /**
     * Runs from onStart after layoutRoads and relies on the roads, streets and avenues it filled.
     * All nine doors share roads[1] and the first LaneBounds, and they become the stops of that
     * LaneBounds' first lane.
     */
    private fun setupStreets() {
        val avenue = roads[1] as Street
        val roadAvenue0 = streets[0] as LaneBounds
        val slot = roadAvenue0.lanes[0]
        val townLandscape = landscape as TownLandscape
        val list = arrayOf(
            StreetDoor(
                this,
                townLandscape.houseLine1.house1.door,
                "pizza",
                avenue,
                roadAvenue0
            ),
            StreetDoor(
                this,
                townLandscape.houseLine1.house2.door,
                "house2",
                avenue,
                roadAvenue0
            ),
            StreetDoor(
                this,
                townLandscape.houseLine1.house3.door,
                "cafe1",
                avenue,
                roadAvenue0
            ),
            StreetDoor(
                this,
                townLandscape.houseLine1.house4.door,
                "cafe2",
                avenue,
                roadAvenue0
            ),
            StreetDoor(
                this,
                townLandscape.houseLine1.house5.door,
                "fineFoods",
                avenue,
                roadAvenue0
            ),
            StreetDoor(
                this,
                townLandscape.houseLine1.house6.door,
                "shoes",
                avenue,
                roadAvenue0
            ),
            StreetDoor(
                this,
                townLandscape.houseLine1.house0.door,
                "house0",
                avenue,
                roadAvenue0
            ),
            StreetDoor(
                this,
                townLandscape.houseLine1.house7.door,
                "hotel",
                avenue,
                roadAvenue0
            ),
            StreetDoor(
                this,
                townLandscape.houseLine1.house8.door,
                "house8",
                avenue,
                roadAvenue0
            )
        )
        val items = listOf(*list)
        slot.stops = items
        // The array order fixes which doors q, w and e control.
        doorSpawnerQ = list[0]
        doorSpawnerW = list[1]
        doorSpawnerE = list[2]

        buildTableSet()

        // Each door is registered both as a start location and as a spawn location.
        for (item in items) {
            addStartLocation(item as SpawnSource)
            addSpawnLocation(item as SpawnSource)
        }

        // Each reserved spot sits at 225 scaled units along its avenue.
        val avenue1 = avenues[0] as Avenue
        val list2: MutableList<StreetLocation?> = ArrayList<StreetLocation?>()
        avenue1.setRoadItems(list2)
        val streetLocation1 = StreetLocation()
        streetLocation1.x = scaleFactor * 225f
        streetLocation1.reserved = true
        list2.add(streetLocation1)
        val avenue2 = avenues[1] as Avenue
        val list3: MutableList<StreetLocation?> = ArrayList<StreetLocation?>()
        avenue2.setRoadItems(list3)
        val streetLocation2 = StreetLocation()
        streetLocation2.x = scaleFactor * 225f
        streetLocation2.reserved = true
        // This reserved location goes into avenue2's list. Avenue index 2 gets no items.
        list3.add(streetLocation2)
        val avenue4 = avenues[3] as Avenue
        val list4: MutableList<StreetLocation?> = ArrayList<StreetLocation?>()
        avenue4.setRoadItems(list4)
        val streetLocation3 = StreetLocation()
        streetLocation3.x = scaleFactor * 225f
        streetLocation3.reserved = true
        list4.add(streetLocation3)
    }

    private fun hideButtonE() {
        doorSpawnerE?.let {
            it.active = false
        }
    }

    private fun hideButtonQ() {
        doorSpawnerQ?.let {
            it.active = false
        }
    }

    /**
     * Unlike Q and E, which do nothing before setupStreets, W throws if its door is not set yet.
     */
    private fun hideButtonW() {
        val spawnerW = doorSpawnerW
        if (spawnerW == null) {
            throw IllegalStateException("Required value was null.")
        }
        spawnerW.active = false
    }

    /**
     * Cancels an asset load that is still running, for example when disposal comes before start.
     * The sprite tree is assigned only in onStart, hence the started guard.
     */
    override fun onDispose() {
        val task = armatureLoadTask
        if (task != null) {
            Log2.i("myArmatureFactoryCollectionLoadTask.isRunning()=" + task.isRunning)
            if (task.isRunning) {
                task.cancel()
            }
            this.armatureLoadTask = null
        }
        if (started) {
            this.actorsSpriteTree.dispose()
        }
        super.onDispose()
    }

    /**
     * After deactivating the matching door, returns true for the three handled names and false for
     * any other name.
     */
    override fun matches(name: String): Boolean {
        return when (name) {
            "q" -> {
                hideButtonQ()
                true
            }
            "w" -> {
                hideButtonW()
                true
            }
            "e" -> {
                hideButtonE()
                true
            }
            else -> false
        }
    }

    /**
     * Order matters: assets are taken from the preload task, the roads are laid out, the scene
     * scale is reset from the laid-out street, and only then does setupStreets read the roads that
     * layoutRoads created.
     */
    override fun onStart() {
        super.onStart()
        val task = armatureLoadTask
        if (task == null) {
            throw IllegalStateException("Required value was null.")
        }
        this.actorsSpriteTree = task.getSpriteTree()
        this.armatureFactories = task.getArmatureFactoryCollection()
        // Cleared so that onDispose does not cancel or log a task whose results are already in
        // use.
        this.armatureLoadTask = null
        layoutRoads(roadSegments, gridCells)
        sceneScale = (streets[1] as Street).z1
        setupStreets()
    }

    override fun createCarController(): StreetCarManager {
        val carSpawner = StreetCarManager(this)
        carSpawner.factory = VehicleSpawner(this)
        return carSpawner
    }

    override fun createExtraController(): GhostSpawner {
        val ghostSpawner = GhostSpawner(this)
        val factory = OptionalVector3
        // The ghost waypoints are seven fixed XZ points.
        ghostSpawner.vectorPoints = (arrayOf<OptionalVector3>(
            factory.createXZ(607f, 1103f),
            factory.createXZ(139f, 1168.65f),
            factory.createXZ(979.6f, 1160.6f),
            factory.createXZ(588.5f, 1141.6f),
            factory.createXZ(606.5f, 1059.55f),
            factory.createXZ(521.5f, 1111.6f),
            factory.createXZ(704.55f, 1198.6f)
        ))
        return ghostSpawner
    }

    override fun createPreloadTask(): Task2? {
        val actorLoadTask = ActorAssetLoadTask(this.context2, "assets://landscape/share/town/town_actors", 1.7917134f)
        // Stored so that onStart can collect its sprite tree and armature factories.
        this.armatureLoadTask = actorLoadTask
        return actorLoadTask
    }
}
