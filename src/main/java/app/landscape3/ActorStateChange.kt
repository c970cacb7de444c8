/*
 * Event carrying an actor's new and previous integer state, typed "state".
 */
package app.landscape3

import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorEvent

class ActorStateChange(actor: Actor, val newState: Int, val oldState: Int) : ActorEvent("state", actor) {
}
