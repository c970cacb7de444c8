package app.street

import app.man.script.CreatureFactory
import app.cat.Cat
import app.cat.CatBrowseScript
import app.core.DirectionUtils
import app.core.Size
import gl.particles.Vector2
import app.script.MotionTween
import random.RandomSource
import rs.lib.mp.pixi.DisplayUtil

/**
 * Cat spawner.
 */
public class CatSpawner(streetLife: StreetLife) : ScriptedSpawner(streetLife) {

    init {
        delayRange = CAT_DELAY_RANGE
    }

    override fun getTargetCount(): Int {
        val diceRoll = RandomSource.Default.nextDouble()
        var target = 0
        // Thresholds nest: 30% gives at least one cat, 5% two, 0.01% three.
        if (diceRoll < 0.30) target++
        if (diceRoll < 0.05) target++
        if (diceRoll < 0.0001) target++

        if (CAT_DELAY_RANGE === NO_DELAY_RANGE) {
            target = 6
        }

        return target
    }

    override fun spawnOne(isIntro: Boolean) {
        val cat = CreatureFactory.create(streetLife.creatureContext, "cat") as Cat
        val scale = streetLife.scaleFactor * 0.5f
        cat.speedFactor = scale
        // Smaller cats step more slowly, e.g. scale 0.5 gives 40.
        cat.sizeFactor = 20 / scale
        // Equal minimum and maximum give every step the same length.
        val d = scale * 0.04F
        cat.setMinStepLength(d)
        cat.setMaxStepLength(d)
        cat.walkSpeed = scale * 0.00020000001F
        cat.randomizeColor()
        // Picks a uniform street index; the product stays below size, so the index is in range.
        val streetIndex = streetLife.manStreetIndices[(RandomSource.Default.nextDouble() * streetLife.manStreetIndices.size).toInt()]
        val street: StreetBase = streetLife.streets[streetIndex]

        cat.direction = 2

        val armatureDisplay = cat.body
        armatureDisplay.setArmature("Profile")
        cat.worldZ = (street.z1 + (street.z2 - street.z1) * RandomSource.Default.nextDouble()).toFloat()
        val measureScale = Vector2()
        // Width and height come from the measured armature, so the profile armature must be set
        // first.
        DisplayUtil.measureScale(armatureDisplay.display, measureScale)
        cat.width = measureScale.toArray()[0] * cat.scale
        cat.height = measureScale.toArray()[1] * cat.scale
        val script = CatBrowseScript(cat)
        val border = cat.width
        val minX = street.x1 - border
        val maxX = street.x2 + border
        script.leftBound = minX
        script.rightBound = maxX
        // Intro cats start one body width off screen at a random end, facing inward.
        if (isIntro) {
            cat.worldX = minX
            if (RandomSource.Default.nextDouble() < 0.5) {
                cat.worldX = maxX
                cat.direction = DirectionUtils.opposite(cat.direction)
            }
        }
        else {
            cat.worldX = (street.x1 + (street.x2 - street.x1) * RandomSource.Default.nextDouble()).toFloat()
            if (RandomSource.Default.nextDouble() < 0.5) cat.direction = 1
        }

        script.finishedListener = object : MotionTween.MotionListener {

            override fun onFinished(s: MotionTween) {
                // A cancelled walk keeps the cat; only a normal finish removes and disposes it.
                if (s.isCancelled) return

                // The cat may already have been detached, so removal is checked first.
                if (streetLife.verifyActorParent(cat)) {
                    streetLife.removeActor(cat)
                }

                cat.dispose()
            }

        }
        streetLife.addActor(cat)
        cat.runScript(script)
    }

    companion object {
        /**
         * Fixed spawner delay range.
         */
        private val NO_DELAY_RANGE = Size(5000f, 5000f)

        /**
         * Spawner delay range.
         */
        private val CAT_DELAY_RANGE = Size(5000f, 240_000f)
    }

}
