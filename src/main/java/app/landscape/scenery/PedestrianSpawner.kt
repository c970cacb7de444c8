/*
 * Spawns street walkers for the town street, capped at 20 men. chooseRoute sends men of special
 * type 6 to a random bench 60% of the time, unless they are already on that bench. Any man not
 * routed to a bench goes to a random location taken from streetLife.disposables. createRandomMan
 * treats generation -1 as a request for a special man and falls back to type 1 or 3 by
 * isComfortable. It then gives each body a weighted accessory or bag picker and resets movement.
 */
package app.landscape.scenery

import app.random.RandomUtils
import app.random.WeightedSelector
import app.street.ManSpawner
import app.street.StreetLocation
import app.man.script.WinterCharacterBuilder
import app.man.script.Man
import app.man.script.ManFactory
import app.man.script.PersonModel
import app.man.script.WomanAvatarPart
import app.man.script.WomanCreature
import random.RandomSource
import seating.SitAction

class PedestrianSpawner(streetLife: TownStreetLandscape): ManSpawner(streetLife) {
    init {
        setMenLimit(20)
    }

       override fun chooseRoute(man: Man, entry: StreetLocation?, exit: Boolean): StreetLocation {

        if (ManFactory.isSpecialType(man, 6)) {
            val benches = streetLife.sittingBenches
            // Sometimes send the man to a random bench he is not already sitting on
            if (RandomSource.instance.nextDouble() < 0.6) {
                // Picks one of streetLife.sittingBenches at random.
                val bench = benches[RandomUtils.randomInt(0, benches.size - 1)]
                // True only for a SitAction on this very bench object (===), so a man is not sent
                // back to the bench he came from.
                val sitEntry = entry is SitAction && entry.seat.bench === bench
                if (!sitEntry) {
                    val sitAction = bench.createSitAction(man)
                    // If the bench returns no sit action, the man falls through to the general
                    // route below.
                    if (sitAction != null)
                        return sitAction
                }
            }
        }
        val locations = streetLife.disposables
        // The same random pick, over the street's disposable locations.
        val location = locations[RandomUtils.randomInt(0, locations.size - 1)]
        return location.createRandomLocation()
    }

    override fun createRandomMan(generation: Int): Man {
        val comfortable = isComfortable()
        var type = generation
        var man: Man? = null
        // Only -1 asks for a special man; any other value is passed to the factory as the type.
        if (type == -1) {
            man = pickSpecialMan()
            if (man == null) {
                // The fallback type is used only when no special man was picked.
                type = if (comfortable) 1 else 3
            }
        }

        val created = man ?: manFactory.createByType(type)

        when (created) {
            is PersonModel -> {
                (created.body as WinterCharacterBuilder).apply {
                    // Pairs are (weight, type): weight 0.4 for type 0 and 0.2 each for the three
                    // named types.
                    accessoryPicker = WeightedSelector(
                        arrayOf(
                            Pair(0.4f, 0),
                            Pair(0.2f, WinterCharacterBuilder.diplomatType),
                            Pair(0.2f, WinterCharacterBuilder.portfelType),
                            Pair(0.2f, WinterCharacterBuilder.violinType))
                    )
                }
            }
            is WomanCreature -> {
                (created.body as WomanAvatarPart).apply {
                    // Three pairs weighted 0.2 each: type 0, hand bag and big bag.
                    bagDistribution = WeightedSelector(
                        arrayOf(
                            Pair(0.2f, 0),
                            Pair(0.2f, WomanAvatarPart.handBagType),
                            Pair(0.2f, WomanAvatarPart.bigBagType))
                    )
                }
            }
        }

        // Runs for special and factory-made men alike, before the man is returned.
        created.resetMovement()
        return created
    }
}
