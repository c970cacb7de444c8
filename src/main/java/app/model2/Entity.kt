package app.model2

import rs.lib.mp.event.EventDispatcher

abstract class Entity(val id: String) {
  private val events = EventDispatcher()
  var enabled = true

  protected open fun onDispose2() {
  }

  fun getApplyOptions(): EventDispatcher {
    return events
  }

  /**
   * Calling this runs the onDispose2 hook, which subclasses override to update the state they
   * show (enabled, summary) from the options.
   */
  fun getNodes() {
    onDispose2()
  }
}
