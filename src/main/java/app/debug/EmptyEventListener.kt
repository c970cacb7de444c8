/*
 * Event listener that accepts any value and does nothing with it.
 */
package app.debug

import rs.lib.mp.event.ObjectEventListener

class EmptyEventListener internal constructor() : ObjectEventListener<Any?> {
  override fun onEvent(value: Any?) {
    /* empty lambda */
  }
}
