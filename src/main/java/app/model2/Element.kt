/*
 * Entity base that adds a selection flag for its subclasses.
 */
package app.model2

abstract class Element(id: String) : Entity(id) {
  var selected = false
}
