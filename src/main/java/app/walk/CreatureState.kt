/*
 * A script base that keeps a typed reference to its creature.
 */
package app.walk

import rs.lib.mp.gl.actor.Actor2dScript

abstract class CreatureState(creature: Creature) : Actor2dScript(creature) {
    @JvmField
    var creature: Creature = creature
}
