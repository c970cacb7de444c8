/*
 * Event that carries the Actor it concerns in a public field.
 */
package rs.lib.mp.gl.actor;

import rs.lib.mp.event.Event;

public class ActorEvent extends Event {
    public Actor actor;

    public ActorEvent(String type, Actor actor) {
        super(type);
        this.actor = actor;
    }
}
