/*
 * Holds child elements whose event dispatchers all feed one shared listener, so an event from any
 * added child surfaces on this group's dispatcher.
 */
package app.model2

import rs.lib.mp.event.ObjectEventListener

class Group(id: String, val label: String?) : Entity(id) {
  val children: MutableList<Element> = ArrayList()

  // Re-dispatches any child change as a change of this group
  private val childListener = ObjectEventListener<Entity> {
    getApplyOptions().dispatch(this)
  }

  fun addChild(item: Element) {
    item.getApplyOptions().addListener(childListener)
    children.add(item)
  }

  /**
   * Unhooks each child before clearing so removed children stop notifying this group.
   */
  fun refreshAll() {
    for (item in children) {
      item.getApplyOptions().removeListener(childListener)
    }
    children.clear()
  }
}
