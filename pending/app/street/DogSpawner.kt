package app.street

import dog.Dog
import app.man.script.PersonModel
import app.man.script.CreatureFactory
import app.man.script.WomanCreature
import app.core.DirectionUtils
import app.core.Size
import app.street.creature.CreatureExitController
import random.RandomSource
import app.random.RandomUtils

class DogSpawner(streetLife: StreetLife) : ScriptedSpawner(streetLife) {
    init {
        delayRange = dogTimeRange
    }

    override fun canRun(): Boolean {
        // Runs from 8:00 through 23:59 local real time; both bounds are strict, so hour 7 is
        // excluded.
        val localRealHour = streetLife.context.moment.localRealHour
        return localRealHour > 7 && localRealHour < 24
    }

    override fun getTargetCount(): Int {
        var count = 0
        val r = RandomSource.nextDouble()
        if (r < 0.1) {
            count++
        }
        // Nested in the first check, so at most two dogs come from one roll: one below 0.1 and a
        // second only below 0.0001.
        if (r < 0.0001) {
            count++
        }
        return count
    }

    override fun spawnOne(quick: Boolean) {
        val manController = streetLife.menController
        val man = manController.manFactory.createByType(1)
        man.withDog = true
        man.resetMovement()
        val street = manController.randomiseStreet()
        var stop = if (quick) manController.randomiseStreetLocation(street) else manController.randomiseStreetEntrance(street)
        man.setStop(stop)
        val dog = CreatureFactory.create(streetLife.creatureContext, "dog") as Dog
        dog.resolveDogColor()
        dog.body.setArmature("Profile")
        val landscapeScale = streetLife.landscapeScale
        dog.speedFactor = 0.35f * landscapeScale
        dog.sizeFactor = 20 / dog.speedFactor
        var toLeft = false
        if (man is WomanCreature) {
            var r = RandomSource.nextDouble()
            if (r < 0.5) {
                dog.scale = 0.714285714f
            }
        } else if (man is PersonModel) {
            var r = RandomSource.nextDouble()
            if (r < 0.5) {
                toLeft = true
                dog.scale = 1.428571429f
            }
        }
        // Pixels per meter shrink with depth, so a stop twice as deep halves the on-screen
        // distance of the 10 to 50 meter gap.
        val pixelsInMeter = streetLife.landscapeView.projector.orthoScale / stop.z
        var r: Float = RandomUtils.randomFloat(10f, 50f)
        var distance = r * pixelsInMeter
        // A negative distance puts the dog behind the man; this is never done when the dog walks
        // to the left side, and only when the gap exceeds 20 scaled pixels.
        if (!toLeft && RandomSource.nextDouble() < 0.1 && distance > 20 * landscapeScale) {
            distance = -distance
        }
        dog.worldX = man.worldX + DirectionUtils.sign(man.direction) * distance
        dog.worldZ = man.worldZ
        dog.direction = man.direction
        dog.speed = man.speed
        streetLife.addActor(dog)
        // A quick spawn places the man in view, so a dog ahead of him is pulled back by the full
        // distance plus half its width; both keep their spacing.
        if (quick && distance > 0) {
            // shift the man and the dog together so the dog stays in view
            distance += dog.width * 0.5f
            distance *= DirectionUtils.sign(man.direction)
            man.worldX -= distance
            dog.worldX -= distance
        }
        // Any direction other than 2 maps to exit direction 1, and the dog gets the same exit as
        // the man so they leave the street together.
        val manDirectionSign = if (man.direction == 2) 2 else 1
        var manScript = CreatureExitController(man, street)
        manScript.setExitSide(manDirectionSign)
        man.toDisposeOnExit = true
        man.runScript(manScript)

        var dogScript = CreatureExitController(dog, street)
        dogScript.setExitSide(manDirectionSign)
        dog.toDisposeOnExit = true
        dog.runScript(dogScript)
    }

    companion object {
        private val dogTimeRange = Size(5000f, 240000f)
    }
}
