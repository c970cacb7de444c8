/*
 * Element with a title, an optional summary and visibility; toString appends title and summary.
 */
package app.model2

open class Page(id: String, val title: String) : Element(id) {
  var summary: String? = null
  var visible = true

  override fun toString(): String {
    val base = super.toString()
    return base + ", title=" + title + ", summary=" + summary
  }
}
