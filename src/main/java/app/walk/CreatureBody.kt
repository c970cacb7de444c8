/*
 * An armature display that draws into its creature's container, names that container "body" and
 * builds with the given factory.
 */
package app.walk

import app.anim.ArmatureDisplay
import app.anim.ArmatureFactory
import color.HslColor

/**
 * Armature-based body of a creature.
 */
abstract class CreatureBody(creature: Creature, armatureFactory: ArmatureFactory) : ArmatureDisplay(creature.container) {

    protected var _currentColorTintValue = HslColor()

    init {
        this.armatureFactory = armatureFactory
        creature.container.name = "body"
    }

    companion object {
    }

}
