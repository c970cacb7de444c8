/*
 * Builds a tappable street dog from the "dog" armature factory. The name is numbered from the
 * shared Creature.creatureCount, which is then increased, so each dog gets a different suffix. The
 * size comes from screen density once the dog is added. Each tick updates the body only while it
 * is enabled and does nothing once the dog is disposed.
 */
package dog

import app.flags.AppBuildInfo
import app.street.creature.ColorScheme
import app.street.creature.CreatureContext
import app.walk.Creature
import rs.lib.mp.pixi.PixiEvent

class Dog(creatureContext: CreatureContext) : ColorScheme(creatureContext) {
    init {
        val factory = creatureContext.armatureFactoryCollection.getFactory("dog")
        name = "dog-" + Creature.creatureCount
        Creature.creatureCount += 1
        attachBody(DogBody(this, factory))
        sounds = arrayOf("dog-05", "dog-06", "dog-07", "dog-08")
        volume = 1f
    }

    /**
     * The cast holds because init always attaches a DogBody.
     */
    val dogBody: DogBody get() = body as DogBody

    fun resolveDogColor() {
        dogBody.resolveColorIndex()
    }

    override fun doAdded() {
        super.doAdded()
        val density = AppBuildInfo.density
        setSize(density * 10f, density * 10f)
    }

    override fun doTap(e: PixiEvent) {
        playSound()
    }

    override fun tick(dt: Long) {
        if (isDisposed) {
            return
        }
        if (body.isEnabled) {
            body.update(dt)
        }
        super.tick(dt)
    }
}
