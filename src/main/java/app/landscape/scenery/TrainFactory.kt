/*
 * Builds randomly composed trains for the landscape: several kinds of goods train and a short
 * passenger train. Each builder creates a Train, gives it a diesel or steam locomotive, then
 * appends wagons whose display objects are looked up by name in the shared sprite tree. Most wagon
 * counts come from a random number of bunches, each sized by a Gaussian draw scaled by an expected
 * size, so counts vary and a bunch may add nothing. createRandomGoodsTrain picks a builder through
 * a chain of fresh draws. The mixed builder chooses its locomotive only after seeing which wagon
 * states were produced.
 */
package app.landscape.scenery

import app.anim.ArmatureFactoryRegistry
import app.man.script.ManFactory
import app.random.RandomUtils
import app.street.LightLevel
import app.train.AbstractTrainVehicle
import app.train.DieselLocomotive
import app.train.PassengerCarriage
import app.train.PassengerFactory
import app.train.PassengerTrain
import app.train.LocomotiveSteamView
import app.train.Train
import app.train.WagonLandscape
import app.core.DebugFlags
import kotlin.random.Random
import landscape2.LandscapeView3
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree

class TrainFactory(
    private val landscapeView: LandscapeView3,
    /**
     * Main sprite tree to search for train related display objects
     */
    private val spriteTree: SpriteTree,
    armatureFactoryCollection: ArmatureFactoryRegistry,
    manFactory: ManFactory,
    menDensityController: LightLevel,
) {

    /**
     * Registry that supplies the steamer skeleton factory; assigned in init from the constructor
     * argument.
     */
    private val armatureFactories: ArmatureFactoryRegistry

    /**
     * Creates the engineer figure for every locomotive and is handed to each passenger carriage;
     * built in init from the man factory and light level.
     */
    private val carriageFactory: PassengerFactory

    /**
     * Every goods wagon, and the passenger train's post wagon, starts from the "GoodsVan" display
     * object; callers set settings or a state and call refresh3 before adding it. The cast throws
     * if the found object is not a DisplayObjectContainer.
     */
    private fun createContainer(train : Train) : WagonLandscape {
        val display = spriteTree.findDisplayObject("GoodsVan") as DisplayObjectContainer
        return WagonLandscape(train, spriteTree, landscapeView, display)
    }

    private fun createSemiCarriage(train : PassengerTrain) : PassengerCarriage {
        val display = spriteTree.findDisplayObject("SemiCarriage") as DisplayObjectContainer
        return PassengerCarriage(train, spriteTree, landscapeView, display, carriageFactory)
    }

    /**
     * Bunch count is 1 or 2 (40% for 2), plus 1 with 40% chance, plus 2 with 10% chance, so it
     * ranges from 1 to 5.
     */
    private fun buildContainerTrain() : Train {
        val train = Train(landscapeView, "goods")
        val engine = createDieselLocomotive(train)
        train.setLocomotive(engine)
        var containerBunches = if (Random.nextDouble() < 0.4) 2 else 1
        if (Random.nextDouble() < 0.4) containerBunches ++;
        if (Random.nextDouble() < 0.1) containerBunches += 2;
        var expectedBunchSize = 5
        for (i in 0 until containerBunches) {
            // The first bunch expects 5 wagons and later ones 3; resetting here keeps a bonus from
            // one bunch from carrying into the next.
            if (i > 0) expectedBunchSize = 3
            // (1 + u * 2).toInt() with u in [0, 1) adds either 1 or 2.
            if (Random.nextDouble() < 0.1) expectedBunchSize += (1 + Random.nextDouble() * 2).toInt()
            // One settings object is shared by every wagon of the bunch; the type is set before
            // defaults are loaded.
            val settings = WagonLandscape.WagonSettings();
            settings.setType("container")
            settings.loadDefaults()
            val bunch = expectedBunchSize
            // Example: a draw of 0.6 with size 5 gives 1 + 3.0 = 4 wagons; a draw of -0.4 gives 1
            // - 2.0 = -1, and the loop below adds none.
            val containerCount = (1 + RandomUtils.nextGaussian() * bunch).toInt()
            for (c in 0 until containerCount) {
                val vehicle = createContainer(train)
                vehicle.setSettings(settings)
                vehicle.refresh3()
                train.addVan(vehicle)
            }
        }
        return train
    }

    private fun createDieselLocomotive(train : Train) : DieselLocomotive {
        val man = carriageFactory.createEngineer()
        val headLight = spriteTree.findDisplayObject("TrainHeadLight") as DisplayObject
        val display = spriteTree.findDisplayObject("DieselLocomotive") as DisplayObjectContainer
        val engine = DieselLocomotive(train, this.landscapeView, display, man, headLight)
        return engine
    }

    /**
     * Maps "steamer" or "diesel" to a locomotive and throws IllegalArgumentException for any other
     * type; buildMixedGoodsTrain only passes one of these two.
     */
    private fun createEngine(train: Train, type : String) : AbstractTrainVehicle {
        val engine : AbstractTrainVehicle
        when (type) {
            "steamer" -> engine = createSteamer(train)
            "diesel" -> engine = createDieselLocomotive(train)
            else -> throw IllegalArgumentException("Unexpected type, type=$type")
        }
        return engine
    }

    /**
     * Steam-hauled train of 1 to 3 bunches of open wagons, each bunch drawing its cargo type from
     * the list "empty", "coal" and "sand".
     */
    private fun buildBulkGoodsTrain() : Train {
        val train = Train(this.landscapeView, "goods")
        val engine = createSteamer(train)
        train.setLocomotive(engine)
        var bunches = if (Random.nextDouble() < 0.4) 2 else 1
        if (Random.nextDouble() < 0.4) bunches ++;
        var expectedCount = 5
        val typeList = mutableListOf<String?>("empty", "coal", "sand")
        for (i in 0 until bunches) {
            val cargoType = RandomUtils.drawUnusedString(typeList)

            // Throws IllegalStateException if no cargo type was drawn.
            check(cargoType != null)
            // Later bunches expect 2 wagons instead of 5.
            if (i > 0) expectedCount = 2
            if (Random.nextDouble() < 0.1) expectedCount += (1 + Random.nextDouble() * 2).toInt()
            val containerCount = (1 + RandomUtils.nextGaussian() * expectedCount).toInt()
            for (i in 0 until containerCount) {
                val vehicle = createContainer(train)
                vehicle.setState("openContainer")
                vehicle.setCargoType(cargoType)
                vehicle.refresh3()
                train.addVan(vehicle)
            }
        }
        return train
    }

    private fun createSteamer(train: Train) : LocomotiveSteamView {

        val factoryRegistry = armatureFactories.getFactory("train_collection_skeleton")
        // Transform is switched on for the shared skeleton factory before the armature is created,
        // and it stays on for later users of that factory.
        factoryRegistry.transformEnabled = true
        val armature = factoryRegistry.create("SteamerEngine")

        val man = carriageFactory.createEngineer()
        val headLight = spriteTree.findDisplayObject("TrainHeadLight") as DisplayObject
        val display = spriteTree.findDisplayObject("Steamer2") as DisplayObjectContainer
        val engine = LocomotiveSteamView(train, this.landscapeView, display, armature, man, headLight)
        return engine
    }

    /**
     * Diesel train of 1 to 3 bunches of tank wagons; each bunch expects 4, or with 10% chance 4
     * plus randomIntInRange(2, 5).
     */
    private fun buildTankTrain() : Train {
        val train = Train(landscapeView, "goods")
        val engine = createDieselLocomotive(train)
        train.setLocomotive(engine)
        var bunches = if (Random.nextDouble() < 0.4) 2 else 1
        if (Random.nextDouble() < 0.4) bunches ++;
        for (i in 0 until bunches) {
            val settings = WagonLandscape.WagonSettings();
            settings.setType("tank")
            settings.loadDefaults()
            val r = Random.nextDouble();
            var expectedCount = 4
            if (r < 0.1) expectedCount = 4 + RandomUtils.randomIntInRange(2, 5)
            val containerCount = (1 + RandomUtils.nextGaussian() * expectedCount).toInt()
            for (i in 0 until containerCount) {
                val vehicle = createContainer(train)
                vehicle.setSettings(settings)
                vehicle.refresh3()
                train.addVan(vehicle)
            }
        }
        return train
    }

    private fun buildWoodTrain() : Train {
        val train = Train(landscapeView, "goods")
        val engine = createSteamer(train)
        train.setLocomotive(engine)
        // nextInt excludes the upper bound, so the train gets 3 to 8 wood wagons.
        val containerCount: Int = Random.nextInt(3, 9)
        for (i in 0 until containerCount) {
            val vehicle = createContainer(train)
            vehicle.setState("wood")
            vehicle.refresh3()
            train.addVan(vehicle)
        }
        return train
    }

    /**
     * Each condition draws a new number, so the chances are bulk 5%, wood 0.95 × 0.05 = 4.75%,
     * tank 0.9025 × 0.1 ≈ 9.0%, container ≈ 8.1%, and mixed the remaining ≈ 73.1%.
     */
    fun createRandomGoodsTrain() : Train {
        if (Random.nextDouble() < 0.05) {
            return buildBulkGoodsTrain()
        } else if (Random.nextDouble() < 0.05) {
            return buildWoodTrain()
        } else if (Random.nextDouble() < 0.1) {
            return buildTankTrain()
        } else if (Random.nextDouble() < 0.1) {
            return buildContainerTrain()
        } else {
            return buildMixedGoodsTrain()
        }

    }

    /**
     * Builds a train that may contain a variety of wagon types.
     */
    fun buildMixedGoodsTrain() : Train {
        // The train gets no locomotive yet; wagons are collected in stubs so the engine type can
        // depend on them.
        val train = Train(landscapeView, "goods")
        // Bunch count is 1 or 2 (90% for 2), plus up to three further increments at 50%, 50% and
        // 10%, giving 1 to 5.
        var bunches = if (Random.nextDouble() < 0.9) 2 else 1
        if (Random.nextDouble() < 0.5) bunches ++;
        if (Random.nextDouble() < 0.5) bunches ++;
        if (Random.nextDouble() < 0.1) bunches ++;
        val stubs = ArrayList<WagonLandscape>()
        var heavyWagons = true
        for (i in 0 until bunches) {
            val bunch = 3
            val containerCount = (1 + RandomUtils.nextGaussian() * bunch).toInt()
            // No type is set before loadDefaults, so the wagon kind is left to the defaults and
            // refresh3; the resulting state is read below.
            val settings = WagonLandscape.WagonSettings();
            settings.loadDefaults()
            for (i in 0 until containerCount) {
                val stub = createContainer(train)
                stub.setSettings(settings)
                stub.refresh3()
                // A single container or tank wagon anywhere forces a diesel engine.
                if (stub.getState4() == "container" || stub.getState4() == "tank") heavyWagons = false;
                stubs.add(stub)
            }
        }
        // With no container or tank wagons, including when no wagons were made, a steamer is
        // chosen 90% of the time.
        val engineType = if (heavyWagons && Random.nextDouble() < 0.9) "steamer" else "diesel"
        val engine = createEngine(train, engineType)
        // The locomotive is set before any wagon is added, the same order every other builder
        // uses.
        train.setLocomotive(engine)
        for (wagon in stubs) {
            train.addVan(wagon)
        }
        return train
    }

    /**
     * Passenger train of a steamer and two semi carriages, followed either by a post wagon (30%,
     * or always with debugColors) or by a third semi carriage.
     */
    fun createPassengerTrain() : Train {
        val train = PassengerTrain(landscapeView)
        if (DebugFlags.debugColors) {
            // Forces a fixed colour index in debug mode.
            train.setColorIndex(0x517840)
        }
        train.updateTimeFactor()
        var hasCargo = false
        if (Random.nextDouble() < 0.3 || DebugFlags.debugColors) {
            hasCargo = true
        }
        val engine = createSteamer(train)
        train.setLocomotive(engine)
        var van = createSemiCarriage(train)
        van.setLeftDoorOpen(true)
        van.updateState()
        train.addVan(van)
        van = createSemiCarriage(train)
        // The second carriage opens its right door only when a post wagon follows it.
        van.setRightDoorOpen(hasCargo)
        van.updateState()
        train.addVan(van)

        if (hasCargo) {
            val settings = WagonLandscape.WagonSettings();
            settings.setType("ntv")
            settings.setSubtype("post")
            // The post wagon takes the train's colour index, which is set before loadDefaults
            // runs.
            settings.setColor(train.getColorIndex())
            settings.loadDefaults()
            val cargoWagon = createContainer(train)
            cargoWagon.setSettings(settings)
            cargoWagon.refresh3()
            train.addVan(cargoWagon)
        } else {
            van = createSemiCarriage(train)
            van.setRightDoorOpen(true)
            van.updateState()
            train.addVan(van);
        }

        return train
    }

    /**
     * Runs after the property initializers, so both fields are assigned before any builder can be
     * called.
     */
    init {
        this.armatureFactories = armatureFactoryCollection
        carriageFactory = PassengerFactory(manFactory, menDensityController)
    }
}
