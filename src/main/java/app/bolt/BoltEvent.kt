/*
 * An event that carries the Bolt it reports on, under a given name.
 */
package app.bolt

import rs.lib.mp.event.Event

class BoltEvent(name: String, val bolt: Bolt) : Event(name) {
	companion object
}
