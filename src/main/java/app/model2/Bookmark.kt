/*
 * Page whose flag changes are re-sent through its own event dispatcher.
 */
package app.model2

import rs.lib.mp.event.ObservableValue

class Bookmark(id: String, title: String) : Page(id, title) {
  val flagChanged = ObservableValue(false)

  init {
    flagChanged.listen { getApplyOptions().dispatch(this) }
  }
}
