/*
 * Event of type "rsControl" that carries the control it belongs to.
 */
package app.ui4

import rs.lib.mp.event.Event

class ControlEventDispatcher(private val control: BaseControl) : Event("rsControl")
