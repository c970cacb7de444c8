/*
 * Gives a village actor an offset: grandpa always gets -80, grandma always gets -20, and any other
 * actor gets one of those two ends at random.
 */
package app.village2

import landscape2.LandscapeView3
import app.landscape4.WinterLandscape
import rs.lib.mp.gl.actor.Actor
import kotlin.random.Random

class ActorOffsetHelper(private val view: LandscapeView3) {
    private val landscape = view.landscape as WinterLandscape
    private val village = landscape.life

    fun actorOffset(actor: Actor): Int {
        val range = IntRange(-80, -20)
        return if (actor == village.grandpaActor) range.first
        else if (actor == village.grandmaActor) range.last
        else if (Random.nextBoolean()) range.first else range.last
    }
}
