package valrarex

import app.street.StreetLife
import app.street.StreetSlot
import rs.lib.mp.event.EventDispatcher

/**
 * The tram, drawn from the "StreetCarSymbol" symbol: a long car that keeps to one lane of a car
 * street, its track.
 */
class StreetCarActor(streetLife: StreetLife) : CarActor(streetLife, "StreetCarSymbol") {
    private var track: StreetSlot? = null

    /** Fires an ActorStateChange each time the tram's state changes. */
    val onStateChange: EventDispatcher
        get() = changeEvent

    /** Sizes the tram and picks its default track among the car streets' lanes. */
    fun initialize() {
        setBaseScale(400f)
        track = chooseRoute()
    }

    fun getTrack(): StreetSlot = track ?: chooseRoute().also { track = it }

    /** Puts the tram on [slot]: forward enters at the street's edge, otherwise anywhere along it. */
    fun setTrack(forward: Boolean, slot: StreetSlot) {
        track = slot
        randomiseLocation(forward, slot)
    }
}
