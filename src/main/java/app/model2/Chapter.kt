/*
 * Element with a title, an insertion-ordered value map and an observable change string that
 * dispatches the chapter itself.
 */
package app.model2

import rs.lib.mp.event.ObservableValue

class Chapter(id: String, val title: String) : Element(id) {
  val values: MutableMap<Any?, Any?> = LinkedHashMap()
  val changed = ObservableValue<String?>(null)

  init {
    changed.listen { getApplyOptions().dispatch(this) }
  }
}
