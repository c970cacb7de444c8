package app.man.script

import app.random.RandomUtils
import app.street.creature.CreatureContext
import kotlin.random.Random

/**
 * Factory for creating different man creatures in the scene
 */
class ManFactory(private var creatureContext: CreatureContext) {

    private fun pickAdult(): Man {
        // Gentleman or woman, 50/50.
        val name = if (Random.nextFloat() < 0.5) "gentleman" else "woman"
        return createFromName(name)
    }

    private fun createSpecialGentleman(): Man {
        val man = createFromName("gentleman")
        man.slotIndex = PersonModel.STATE_SING
        return man
    }

    private fun createRandomAdult(): Man {
        val name = if (Random.nextFloat() < 0.5) "gentleman" else "woman"
        return createFromName(name)
    }

    /**
     * Types 2 to 6 pick a kind; any other value falls back to createRandom. speedLevel keeps the
     * raw type in every case.
     */
    fun createByType(type: Int): Man {
        var man: Man? = null
        when (type) {
            2 -> man = pickAdult()
            5 -> man = createSpecialGentleman()
            4 -> man = createChildWithFlag()
            3 -> man = createRandomPerson()
            6 -> man = createRandomAdult()
        }
        if (man == null) man = createRandom()
        man.speedLevel = type
        return man
    }

    fun createFromName(name: String): Man {
        // Only names whose builder returns a Man work here; an unknown name gives null and the
        // cast throws.
        val man = CreatureFactory.create(creatureContext, name) as Man
        // Example: sceneScale 2 gives speedFactor 0.7.
        man.speedFactor = creatureContext.streetLife.sceneScale * 0.35f
        return man
    }

    private fun createRandomPerson(): Man {
        // 70% adult, 30% young boy or girl.
        return if (Random.nextFloat() < 0.7) pickAdult() else createYoungAdult()
    }

    private fun createChildWithFlag(): Man {
        val child = createChild()
        child.getManBody().isSpecial = true
        return child
    }

    private fun createYoungAdult(): Man {
        val isBoy = Random.nextFloat() < 0.5
        val name = if (isBoy) "boy" else "girl"
        val man = createFromName(name)
        if (name == "girl") {
            // Young girls get 16 to 18, young boys 16 to 20; children in createChild get 8 to 16.
            man.scaleOffset = RandomUtils.randomFloatInRange(16, 18)
        } else if (name == "boy") {
            man.scaleOffset = RandomUtils.randomFloatInRange(16, 20)
        }
        return man
    }

    fun createRandom(): Man {
        // 70% adult, 20% young adult (0.7 up to 0.9), 10% child.
        val t = Random.nextFloat()
        if (t < 0.7) {
            return pickAdult()
        } else if (t < 0.9) {
            return createYoungAdult()
        } // else pick a child
        return createChild()
    }

    private fun createChild(): Man {
        val isBoy = Random.nextFloat() < 0.5
        val name = if (isBoy) "boy" else "girl"
        val man = createFromName(name)
        man.scaleOffset = RandomUtils.randomFloatInRange(8, 16)
        return man
    }

    fun release() {
    }

    companion object {
        fun isSpecialType(man: Man, type: Int): Boolean {
            // Types 6 and 2 produce only a gentleman or a woman through pickAdult and
            // createRandomAdult.
            return (type == 6 || type == 2) && (man is PersonModel || man is WomanCreature)
        }
    }
}
