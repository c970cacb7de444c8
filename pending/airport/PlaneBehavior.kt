package airport

import app.script.TimerScript
import rs.lib.mp.gl.actor.Actor

/**
 * Base for timer scripts that move a plane. getActor needs the plane attached, because actor is
 * only set in doAttachDob.
 */
abstract class PlaneBehavior(var plane: PlanePart) : TimerScript() {
    val actor: Actor
        @JvmName("requireActor") get() = plane.actor

    fun getActor(): Actor {
        return plane.actor
    }
}
