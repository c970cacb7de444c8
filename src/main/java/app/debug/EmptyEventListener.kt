package app.debug

import rs.lib.mp.event.ObjectEventListener

/**
 * Listener that accepts any event value and does nothing with it.
 */
class EmptyEventListener internal constructor() : ObjectEventListener {
  override fun onEvent(value: Any?) {
    /* empty lambda */
  }
}
