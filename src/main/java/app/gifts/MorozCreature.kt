/*
 * A person model that does not auto-walk and throws a burst of gift particles on every tap. It
 * forwards each tick to its GiftBurst so the particles move, and disposing or exiting drops the
 * emitter's container reference.
 */
package app.gifts

import app.man.script.PersonModel
import app.street.creature.CreatureContext
import rs.lib.mp.pixi.PixiEvent

class MorozCreature(
  creatureContext: CreatureContext
) : PersonModel(creatureContext) {

  init {
    becameControlled = true
    autoWalk = false
  }

  val emitter = GiftBurst(this)

  override fun isSpecialRandom(): Boolean {
    return random == SPECIAL_RANDOM
  }

  override fun doDispose() {
    emitter.detachContainer()
    super.doDispose()
  }

  override fun doExited() {
    super.doExited()
    emitter.resetContainer()
  }

  override fun doTap(e: PixiEvent) {
    super.doTap(e)
    burst()
  }

  fun burst() {
    emitter.burst()
  }

  override fun tick(dt: Long) {
    super.tick(dt)
    emitter.tick(dt)
  }
}
