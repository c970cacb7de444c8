/*
 * Walks a creature off the street. run freezes it and targets a point half its width past x1 or
 * x2, picking the side from its direction when none was set. finish unfreezes it and calls exited
 * unless the walk was cancelled or exit is disabled.
 */
package app.street.creature

import app.street.Street
import app.walk.ManWalk

class CreatureExitController(creature: ColorScheme, private val street: Street) : ManWalk(creature) {
    private var exitSide = 0
    @JvmField
    var exitEnabled = true

    override fun finish() {
        super.finish()
        creature.isFrozen = false
        if (!this.cancelled && this.exitSide != 0 && this.exitEnabled) {
            creature.exited()
        }
    }

    override fun run() {
        val creature = creature
        creature.isFrozen = true
        val creature1 = creature
        if (exitSide == 0) {
            // Direction 2 exits past x2, and any other direction exits past x1.
            exitSide = if (creature1.direction == 2) 2 else 1
        }
        val exitSide = exitSide
        if (exitSide == 1) {
            targetX = street.x1 - creature1.width / 2.0f
        } else if (exitSide == 2) {
            targetX = (street.x2 + creature1.width / 2.0f).toFloat()
        }
        super.run()
    }

    fun setExitSide(value: Int) {
        exitSide = value
    }
}
