package airport

import app.script.TimerScript
import rs.lib.mp.gl.actor.Actor

/**
 * Base for timer scripts that move a plane. getActor needs the plane attached, because actor is
 * only set in doAttachDob.
 */
abstract class PlaneBehavior(var plane: PlanePart) : TimerScript() {
    fun getActor(): Actor {
        return plane.actor
    }
}
