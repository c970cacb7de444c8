/*
 * Element whose observable integer re-sends the counter on its own dispatcher when notified.
 */
package app.model2

import rs.lib.mp.event.ObservableValue

class Counter(id: String) : Element(id) {
  val counter = ObservableValue(0)

  init {
    counter.listen { getApplyOptions().dispatch(this) }
  }
}
