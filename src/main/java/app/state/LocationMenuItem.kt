/*
 * Pairs an id, matched against LocationMenuController's item ids, with its menu title.
 */
package app.state

class LocationMenuItem(
    val id: Int,
    val name: String,
)
