/*
 * Spawns occasional Vespa and Harley scenes with seated riders along the street. The spawner base
 * consults canRun and getTargetCount. spawnOne then picks a vehicle kind by weight, builds it
 * through createScene and places it on the requested side before starting it. Each builder sizes
 * the vehicle, sets it moving at its own speed, and attaches a non-interactive driver and
 * sometimes a passenger. The sit animation and hidden right-side bones of each rider are chosen to
 * match the vehicle.
 */
package app.street

import app.core.Size
import random.RandomSource
import vehicle.HarleyVehicle
import vehicle.VehicleSymbol
import vehicle.VespaVehicle
import app.random.RandomUtils
import app.anim.ArmatureInstance
import app.man.script.WinterCharacterBuilder
import app.man.script.Man
import app.man.script.ManAppearanceBase
import app.man.script.CreatureFactory
import app.man.script.PersonModel

class MotorbikeTraffic (streetLife: StreetLife) : ScriptedSpawner(streetLife) {

    companion object {
        /**
         * Bounds assigned to delayRange in init for the base spawner's timing.
         */
        private val delay = Size(5000.0f, 120000.0f)
        /**
         * Hands out consecutive indices as the companion initialises, so VESPA_INDEX is 0,
         * HARLEY_INDEX is 1 and nextIndex ends at 2, which sizes weights.
         */
        private var nextIndex = 0
        @JvmField
        val VESPA_INDEX = nextIndex++
        @JvmField
        val HARLEY_INDEX = nextIndex++
    }

    @JvmField
    var weights = FloatArray(nextIndex)

    init {
        delayRange = delay
        weights[VESPA_INDEX] = 0.9f
        weights[HARLEY_INDEX] = 0.1f
    }

    private fun createHarleyScene(): VehicleSymbol {
        val scene = HarleyVehicle(streetLife)
        scene.ensureSizeSet()
        // vx is read from speed only after ensureSizeSet has run on the new vehicle.
        scene.vx = scene.speed

        val driver = CreatureFactory.create(streetLife.creatureContext, "gentleman") as Man
        val driverBody = driver.body as WinterCharacterBuilder
        // The rider takes no interaction, cannot ring, has no projector and shares the vehicle's
        // worldZ.
        driver.isInteractive = false
        driver.canRing = false
        driver.projector = null
        driver.worldZ = scene.worldZ
        driver.slotIndex = PersonModel.GENTLEMAN
        driver.resetMovement()
        val sitArmature = driver.body.getArmature("Sit") as ArmatureInstance
        sitArmature.animator.play("harley_driver")
        // Right-side limb bones are hidden on the Sit armature; the Harley hides shoulder,
        // forearm, thigh and leg, while the Vespa builder hides only shoulder and forearm.
        sitArmature.requireBone("ShoulderRight").isVisible = false
        sitArmature.requireBone("ForearmRight").isVisible = false
        sitArmature.requireBone("ThighRight").isVisible = false
        sitArmature.requireBone("LegRight").isVisible = false
        scene.setDriver(driver)
        val temp = streetLife.context.weatherModel.feelsLikeTemperature.safeValue
        val rand = RandomSource.instance
        // A passenger rides on about a quarter of Harley scenes, and only when the felt
        // temperature is above 18; at 15, for example, there is never one.
        if (rand.nextFloat() < 0.25f && temp > 18f) {
            val passenger = CreatureFactory.create(streetLife.creatureContext, "woman") as Man
            val passengerBody = passenger.body as ManAppearanceBase
            passenger.isInteractive = false
            passenger.canRing = false
            passenger.projector = null
            passenger.worldZ = scene.worldZ
            // When the driver's weatherColor equals 0x555555, the passenger takes the same value
            // 70% of the time; otherwise she keeps her own.
            if (driverBody.weatherColor == 0x555555 && rand.nextFloat() < 0.7) {
                passengerBody.weatherColor = 0x555555
            }
            passenger.resetMovement()
            val sitArmature = passenger.body.getArmature("Sit") as ArmatureInstance
            sitArmature.animator.play("harley_passenger")
            scene.setPassenger(passenger)
        }
        return scene
    }

    private fun createVespaScene(): VehicleSymbol {
        val scene = VespaVehicle(streetLife)
        scene.ensureSizeSet()
        scene.vx = scene.speed

        val driver = CreatureFactory.create(streetLife.creatureContext, "gentleman") as Man
        val driverBody = driver.body as WinterCharacterBuilder
        driver.isInteractive = false
        driver.canRing = false
        driver.projector = null
        driver.worldZ = scene.worldZ
        val rand = RandomSource.instance
        // Half of Vespa drivers sit down with gear: half of those get a visor, half of the
        // visorless get glasses, and 70% get a helmet in the scooter's colour.
        if (rand.nextFloat() < 0.5f) {
            driverBody.sitDown()
            driverBody.hasVisor = rand.nextFloat() < 0.5f
            if (!driverBody.hasVisor) {
                driverBody.hasGlasses = rand.nextFloat() < 0.5f
            }
            if (rand.nextFloat() < 0.7) {
                driverBody.helmetColor = scene.color
            }
        }
        driver.resetMovement()
        val sitArmature = driver.body.getArmature("Sit") as ArmatureInstance
        sitArmature.animator.play("vespa_driver")
        sitArmature.requireBone("ShoulderRight").isVisible = false
        sitArmature.requireBone("ForearmRight").isVisible = false
        scene.setDriver(driver)
        // A passenger joins half of Vespa scenes.
        if (rand.nextFloat() < 0.5f) {
            val passenger = CreatureFactory.create(streetLife.creatureContext, "woman") as Man
            val passengerBody = passenger.body as ManAppearanceBase
            passenger.isInteractive = false
            passenger.canRing = false
            passenger.projector = null
            passenger.worldZ = scene.worldZ
            if (driverBody.weatherColor == 0x555555 && rand.nextFloat() < 0.7) {
                passengerBody.weatherColor = 0x555555
            }
            // The passenger's chance to sit down with gear rises from 0.5 to 0.8 when
            // driverBody.isSeated() is true.
            val threshold = if (driverBody.isSeated()) 0.8f else 0.5f
            if (rand.nextFloat() < threshold) {
                passengerBody.sitDown()
                passengerBody.hasVisor = rand.nextFloat() < 0.5f
                if (!passengerBody.hasVisor) {
                    passengerBody.hasGlasses = rand.nextFloat() < 0.5f
                }
                if (rand.nextFloat() < 0.7) {
                    passengerBody.helmetColor = scene.color
                }
            }
            passenger.resetMovement()
            val sitArmature = passenger.body.getArmature("Sit") as ArmatureInstance
            sitArmature.animator.play("vespa_passenger")
            scene.setPassenger(passenger)
        }
        return scene
    }

    override fun canRun(): Boolean {
        val landscape = streetLife.context
        val hour = landscape.moment.localRealHour
        val year = landscape.day
        val season = year.seasonId
        // Bikes run only from 8:00 to 23:59 and never in winter; the season check compares
        // string contents, not references.
        return hour > 7 && hour < 24 && season != "winter"
    }

    override fun getTargetCount(): Int {
        val rand = RandomSource.instance
        // About one call in ten asks for a single bike; otherwise the target is zero.
        return if (rand.nextFloat() < 0.1f) 1 else 0
    }

    override fun spawnOne(isLeft: Boolean) {
        // createScene maps HARLEY_INDEX to a Harley and any other index to a Vespa.
        val type = RandomUtils.weightedIndex(weights)
        val scene = createScene(type)
        scene.randomiseLocation(isLeft)
        scene.start()
    }

    fun createScene(type: Int): VehicleSymbol {
        return if (type == HARLEY_INDEX) {
            createHarleyScene()
        }
        else {
            createVespaScene()
        }
    }
}
