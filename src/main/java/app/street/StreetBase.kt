/*
 * Holds a street's x span, depth range and actors, and announces each actor add and removal
 * through onAdd and onRemove.
 */
package app.street

import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorEvent

abstract class StreetBase(
    @JvmField var x1: Float,
    @JvmField var x2: Float,
    @JvmField var z2: Float,
    z1: Float
) {
    @JvmField
    var z1: Float = if (!z1.isNaN()) z1 else z2
    @JvmField
    var id: String? = null
    private var streetLife: StreetLife? = null
    @JvmField
    var onAdd = EventDispatcher()
    @JvmField
    var onRemove = EventDispatcher()

    /**
     * One event object is reused: its actor is set for the dispatch and cleared right after, so
     * listeners cannot rely on it later.
     */
    private val childEvent = ActorEvent("child", null)
    @JvmField
    var items = ArrayList<Any>()
    private val actors = ArrayList<Actor>()

    fun addActor(actor: Actor) {
        actors.add(actor)
        childEvent.actor = actor
        onAdd.dispatchEvent(childEvent)
        childEvent.actor = null
    }

    fun getActors(): ArrayList<Actor> {
        return actors
    }

    fun setStreetLife(streetLife: StreetLife?) {
        this.streetLife = streetLife
    }

    fun removeActor(actor: Actor) {
        val index = actors.indexOf(actor)
        // Removing an actor that is not in the list dispatches nothing.
        if (index == -1) return
        actors.removeAt(index)
        childEvent.actor = actor
        onRemove.dispatchEvent(childEvent)
        childEvent.actor = null
    }

    override fun toString(): String {
        return "id=" + id + ", x1=" + x1 + ", x2=" + x2 + ", z1=" + z1 + ", z2=" + z2
    }
}
