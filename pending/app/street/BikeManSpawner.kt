package app.street

import app.bike.BikeRiderBehavior
import app.bike.ManBike
import app.man.script.Boy
import app.man.script.Man
import app.man.script.CreatureFactory
import app.random.RandomUtils
import app.core.Size
import random.RandomSource
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Bike man spawner.
 */
public class BikeManSpawner(streetLife: StreetLife) : ScriptedSpawner(streetLife) {

    init {
        // Set in init because refreshDelay dereferences delayRange and fails if it is still null.
        delayRange = DELAY_RANGE
    }

    override fun canRun(): Boolean {
        val hour = streetLife.context.moment.localRealHour
        val season = streetLife.context.day.seasonId

        // Strict bounds: bikes run from just after 7:00 until midnight, never in winter.
        return hour > 7 && hour < 24 && season != "winter"
    }

    /**
     * Startup spawns one rider one time in ten and none otherwise.
     */
    override fun getTargetCount(): Int = if (RandomSource.Default.nextDouble() < 0.1) 1 else 0

    override fun spawnOne(isIntro: Boolean) {
        val manType = if (RandomSource.Default.nextDouble() < 0.4) "boy" else "gentleman"
        val man = CreatureFactory.create(streetLife.creatureContext, manType) as Man
        // 0.35 matches the skeleton scale used when the human armatures are loaded.
        man.speedFactor = streetLife.scaleFactor * 0.35f
        man.canRing = false
        if (man is Boy) {
            man.scaleOffset = RandomUtils.randomFloat(5f, 20f)
        }
        man.resetMovement()

        val manBike = ManBike(streetLife.actorsSpriteTree, streetLife.landscapeView, man, streetLife.actorsSpriteTree.getDisplayObject("BikeSymbol") as DisplayObjectContainer)
        manBike.attachToMan()

        val menControllerData = streetLife.menController
        val street = menControllerData.randomiseStreet()

        man.direction = if (RandomSource.Default.nextDouble() < 0.5) 2 else 1
        val riderBehavior = BikeRiderBehavior(man, manBike)
        // The target lies one body width past the far end of the street, so the rider leaves the
        // screen before the script ends.
        riderBehavior.setTargetX(if (man.direction == 2) street.x2 + man.width else street.x1 - man.width)
        man.worldZ = street.getZ()
        if (isIntro) {
            val from = street.x1 - man.width
            val to = street.x2 + man.width
            // Direction 2 starts from the x1 end heading to x2; the other direction starts past
            // x2.
            man.worldX = if (man.direction == 2) from else to
        } else {
            man.worldX = street.getX()
        }
        // A random 140..300 speed is scaled by vector and body scale, e.g. 200 * 0.35 / 1000 * 1 =
        // 0.07.
        manBike.applySpeed(RandomUtils.randomFloat(140F, 300F) * man.speedFactor / 1000F * man.scale)
        streetLife.addActor(man)
        man.runScript(riderBehavior)
    }

    companion object {
        /**
         * Spawner delay range.
         */
        private val DELAY_RANGE = Size(5000f, 120_000f)
    }

}
