/*
 * Builds a Man on the woman armature factory with flat buffers, eleven numbered reaction sound
 * names and a busy state; selectable ones gain up to 10% speed per movement reset.
 */
package app.man.script

import app.street.creature.CreatureContext
import random.RandomSource
import text.CharClass

class WomanCreature(creatureContext: CreatureContext) : Man(creatureContext) {

	init {
		val rig = creatureContext.armatureFactoryCollection.getArmatureFactory("woman")
		rig.useFlatBuffers = true
		attachBody(WomanAvatarPart(this, rig))
		sounds = Array(11) { "woman_react-" + CharClass.label(it + 1) }
		isBusy = true
	}

	override fun resetMovement() {
		if (isSelectable) {
			speed = speed * (1 + RandomSource.shared.nextFloat() * 0.1f)
		}
		super.resetMovement()
	}

}
