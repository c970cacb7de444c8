/*
 * Holds a menu option's label and its visible, enabled and selected flags. Only selected can
 * change.
 */
package app.state

class MenuOption(
    val label: String? = null,
    val visible: Boolean = false,
    val enabled: Boolean = false,
    var selected: Boolean = false,
)
