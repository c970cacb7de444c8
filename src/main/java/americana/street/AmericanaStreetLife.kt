/*
 * Runs the town street scene: it preloads actor assets, then on start lays out roads from
 * collisionShapes and spawnCells, and registers house doors as spawn points, start points and lane
 * stops, plus a cafe. The calls must come in order. createPreloadTask must run before onStart,
 * because onStart throws if no preload task is stored. streets is read by index only after
 * layoutRoads runs. sceneScale must be set before the cafe chairs are placed. Text commands q, w
 * and e start test actions, and overrides supply the car factory, a ghost spawner and equal Harley
 * and Vespa weights.
 */
package americana.street

import app.core.Log2
import app.landmark.TownScene
import app.man.script.ManRouteScript
import app.script.MotionTween
import app.street.ActorAssetLoadTask
import app.street.Avenue
import app.street.SpawnSource
import app.street.GhostSpawner
import app.street.GridCell
import app.street.MotorbikeTraffic
import app.street.ScriptedSpawner
import app.street.StreetCarManager
import app.street.StreetDoor
import app.street.StreetLife
import app.street.StreetLocation
import app.street.StreetBase
import app.street.Street
import app.street.StreetSlot
import cafe.CafeChairLocation
import cafe.CafeManager
import cafe.CafeTable
import landscape2.OptionalVector3
import rs.lib.mp.task.Task2
import seating.Bench
import valrarex.LaneBounds

internal class AmericanaStreetLife(name: String) : StreetLife(name) {

	private var preloadTask: ActorAssetLoadTask? = null

	/**
	 * Entries 0 and 3 are LaneBounds and entries 1 and 4 are Street, which is the order that the
	 * casts in placeTownBuildings expect.
	 */
	@JvmField
	var collisionShapes: Array<StreetBase> = arrayOf(
		LaneBounds(
			-300f, 1500f, 831f, 810f, arrayOf(
				StreetSlot(1, 831f, 831f),
				StreetSlot(2, 800f, 800f)
			)
		),
		Street(-300f, 1500f, 852f, 860f),
		Street(-300f, 1500f, 975f),
		LaneBounds(
			-300f, 1500f, 1000f, 1070f, arrayOf(
				StreetSlot(1, 1050f, 1050f),
				StreetSlot(2, 1000f, 1000f)
			)
		),
		Street(-300f, 1500f, 1085f, 1095f),
		Avenue(403f, 403f, 25f, 30f, 1095f, 860f),
		Avenue(790f, 790f, 25f, 30f, 1095f, 860f)
	)

	/**
	 * Passed with collisionShapes to layoutRoads in onStart.
	 */
	private val spawnCells: Array<GridCell> = arrayOf(
		GridCell(0, 0),
		GridCell(1, 0),
		GridCell(2, 0),
		GridCell(3, 0),
		GridCell(4, 0),
		GridCell(0, 1),
		GridCell(1, 1),
		GridCell(2, 1),
		GridCell(3, 1),
		GridCell(4, 0)
	)


	/**
	 * Builds two tables with two chairs each. Every coordinate is multiplied by sceneScale. For
	 * example, with a scale of 2, chair1 gets x 1252 and depth 1780.
	 */
	private fun createCafe(): CafeManager {
		val scale = sceneScale
		val street = streets[1] as Street
		val cafe = CafeManager(this)
		ambientSource = cafe

		val table = CafeTable("cafeTable1")
		cafe.addTable(table)

		val depth1 = 890 * scale
		val depth2 = 1117 * scale

		val chair1 = CafeChairLocation("cafeChair1", street, 626 * scale, depth1, 620 * scale, depth2, 2)
		chair1.cafe = cafe
		chair1.table = table
		cafe.addChair(chair1)

		val chair2 = CafeChairLocation("cafeChair2", street, 654 * scale, depth1, 660 * scale, depth2, 1)
		chair2.cafe = cafe
		chair2.table = table
		cafe.addChair(chair2)

		val table2 = CafeTable("cafeTable2")
		cafe.addTable(table2)

		val chair3 = CafeChairLocation("cafeChair3", street, 724 * scale, depth1, 715 * scale, depth2, 2)
		chair3.cafe = cafe
		chair3.table = table2
		cafe.addChair(chair3)

		val chair4 = CafeChairLocation("cafeChair4", street, 753 * scale, depth1, 760 * scale, depth2, 1)
		chair4.cafe = cafe
		chair4.table = table2
		cafe.addChair(chair4)
		return cafe
	}


	/**
	 * Places the first house line first: eight doors on streets[1]. Then it builds the cafe, then
	 * places the four doors of the second line on streets[4].
	 */
	private fun placeTownBuildings() {
		// These casts tie the code to the road order. streets[0] and streets[3] must be
		// LaneBounds, and streets[1] and streets[4] must be Street, or a ClassCastException
		// is thrown.
		val street = streets[1] as Street
		val scene = landscape as TownScene
		val lane = streets[0] as LaneBounds
		val doors: Array<out StreetDoor> = arrayOf(
			StreetDoor(this, scene.houseLine1.background.firstLineHouse.door, "house0", street, lane),
			StreetDoor(this, scene.houseLine1.firstHouseLot.theCornerHouse.door, "house1", street, lane),
			StreetDoor(this, scene.houseLine1.trees.house.door, "house2", street, lane),
			StreetDoor(this, scene.houseLine1.bench.theGate.door, "shop", street, lane),
			StreetDoor(this, scene.houseLine1.lamp.theGarlandHouse.door, "cafe", street, lane),
			StreetDoor(this, scene.houseLine1.houses.house.door, "house3", street, lane),
			StreetDoor(this, scene.houseLine1.fence.thePlainHouse.door, "house4", street, lane),
			StreetDoor(this, scene.houseLine1.cars.swingsHouse.door, "house5", street, lane)
		)
		val doorList = mutableListOf(*doors)

		// Throws IllegalStateException if the lane has no lanes array.
		val lanes = lane.lanes ?: error("Required value was null.")
		// Only the first lane gets the doors as stops.
		lanes[0].stops = doorList

		// Each door becomes both a spawn location and a start location.
		for (i in doorList.indices) {
			addSpawnLocation(doorList[i] as SpawnSource)
			addStartLocation(doorList[i] as SpawnSource)
		}

		val cafe = createCafe()
		ambientSource = cafe

		val street2 = streets[4] as Street
		val lane2 = streets[3] as LaneBounds
		val doors2 = arrayOf<StreetDoor>(
			StreetDoor(this, scene.houseLine2.church.door, "church", street2, lane2),
			StreetDoor(this, scene.houseLine2.townHall.door1, "townHall.door1", street2, lane2),
			StreetDoor(this, scene.houseLine2.townHall.door2, "townHall.door2", street2, lane2),
			StreetDoor(this, scene.houseLine2.secondLineHouse2.door, "house2", street2, lane2)
		)
		val doorList2 = mutableListOf<StreetDoor>(*doors2)
		for (i in doorList2.indices) {
			addSpawnLocation(doorList2[i] as SpawnSource)
			addStartLocation(doorList2[i] as SpawnSource)
		}
		// Here the stops are set after the doors are registered. checkNotNull throws if lanes is
		// null.
		checkNotNull(lane2.lanes)[0].stops = doorList2
	}


	/**
	 * The actor is added to the scene before a seat is chosen on benches[2], so it stays in the
	 * scene even when no seat is free.
	 */
	private fun trySeatActor() {
		val actor = menController.manFactory.createByType(6)
		actor.scaleOffset = 0.1f

		addActor(actor)
		val bench = benches[2] as Bench
		val seat = bench.chooseSeat(actor)
		if (seat == null) {
			Log2.logSevere("All seats are busy")
			return
		}
		bench.sitDown(seat)
	}


	/**
	 * Walks a type-6 actor from x 1000 on streets[1], at that road's z1, to the location "area5".
	 * The cast fails if that location is not a StreetLocation.
	 */
	private fun runScriptedActor() {
		val man = menController.manFactory.createByType(6)
		man.scaleOffset = 0.1f

		val street = streets[1] as Street
		val fromLocation1 = StreetLocation()
		fromLocation1.road = street
		fromLocation1.x = 1000f
		fromLocation1.z = street.z1

		val toLocation = getLocation("area5") as StreetLocation
		val path = menController.findRoute(fromLocation1, toLocation)

		val tween: MotionTween = ManRouteScript(man, path)
		tween.callback = object : MotionTween.MotionListener {
			override fun onFinished(s: MotionTween) {
			}
		}
		man.runScript(tween)
	}


	private fun setOverlayHidden() {
		// The property is copied to a local so the null check smart-casts. spawn(false) runs only
		// when motorbike traffic exists.
		val traffic: ScriptedSpawner? = motorbikeTraffic
		if (traffic != null) {
			traffic.spawn(false)
		}
	}

	private fun onKeyQ() {
		trySeatActor()
	}

	private fun onKeyW() {
		runScriptedActor()
	}

	/**
	 * Cancels the preload task only if it is still running, and disposes the sprite tree only if
	 * the scene started. The base class disposes last.
	 */
	override fun onDispose() {
		Log2.logInfo("AmericanaStreeetLife.doDispose()")
		if (preloadTask != null) {
			Log2.logInfo("classicTownActorsPreloadTask.isRunning()=" + preloadTask!!.isRunning())
			if (preloadTask!!.isRunning()) {
				preloadTask!!.cancel()
			}
			preloadTask = null
		}
		if (this.started) {
			actorsSpriteTree.dispose()
		}
		super.onDispose()
	}

	/**
	 * Returns true only for the three handled commands, so callers can try other handlers on
	 * false.
	 */
	override fun matches(command: String): Boolean {
		if (command == "q") {
			onKeyQ()
			return true
		}
		if (command == "w") {
			onKeyW()
			return true
		}
		if (command == "e") {
			setOverlayHidden()
			return true
		}
		return false
	}

	/**
	 * Takes the sprite tree and armature factories from the preload task, then clears the
	 * reference so onDispose will not cancel a finished task.
	 */
	override fun onStart() {
		super.onStart()
		Log2.logInfo("AmericanaStreetLife.doStart()")
		val task = preloadTask ?: error("Required value was null.")
		actorsSpriteTree = task.getSpriteTree()
		armatureFactories = task.getArmatureFactoryCollection()
		preloadTask = null
		layoutRoads(collisionShapes, spawnCells)

		// Must come before placeTownBuildings, because createCafe multiplies every chair
		// coordinate by this value.
		sceneScale = ((streets[1] as Street).z1)
		placeTownBuildings()
	}

	/**
	 * Cars come from WeightedStreetActors.
	 */
	override fun createCarController(): StreetCarManager {
		val manager = StreetCarManager(this)
		manager.factory = WeightedStreetActors(this)
		return manager
	}

	/**
	 * The first ghost point carries a height of 300, and the others give only x and z.
	 */
	override fun createExtraController(): GhostSpawner {
		val ghost = GhostSpawner(this)
		val factory = OptionalVector3.Factory
		ghost.vectorPoints = (
			arrayOf<OptionalVector3>(
				factory.createXYZ(840f, 300f, 1034f),
				factory.createXZ(940f, 1146f),
				factory.createXZ(615f, 1127f),
				factory.createXZ(684f, 1047f),
				factory.createXZ(890f, 1105f),
			)
		)
		return ghost
	}

	/**
	 * Runs after the base preparation and sets the two motorbike weights equal. Nothing changes
	 * when there is no motorbike traffic.
	 */
	override fun onPrepare() {
		super.onPrepare()
		val traffic = motorbikeTraffic
		if (traffic != null) {
			val weights = traffic.weights
			weights[MotorbikeTraffic.HARLEY_INDEX] = 0.5f
			weights[MotorbikeTraffic.VESPA_INDEX] = 0.5f
		}
	}

	/**
	 * The task is stored so that onStart can read its results and onDispose can cancel it.
	 */
	override fun createPreloadTask(): Task2 {
		val task = ActorAssetLoadTask(this.context, "assets://landscape/share/town/town_actors", 1.7916666f)
		preloadTask = task
		return task
	}


}
