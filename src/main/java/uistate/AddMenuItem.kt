package uistate

import yo.viewmodel.DialogListItem

/**
 * One entry of an "add" menu: its id, which the click handler switches on, and its title.
 */
class AddMenuItem(id: Int, val title: String) : DialogListItem(id, title)
