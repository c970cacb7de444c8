package uistate

/**
 * One entry of an "add" menu: its id, which the click handler switches on, and its title.
 */
class AddMenuItem(val id: Int, val title: String)
