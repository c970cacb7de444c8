/*
 * A listener that accepts any Event and does nothing with it.
 */
package weather.panel

import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener

class TaskProgressListener internal constructor() : ObjectEventListener<Event> {
    override fun onEvent(value: Event) {
    }
}
