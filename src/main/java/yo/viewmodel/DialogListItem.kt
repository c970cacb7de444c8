package yo.viewmodel

/** One row of a list dialog: the action id (which also picks the icon) and the label. */
open class DialogListItem(val id: Int, val text: String)
