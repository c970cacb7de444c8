package cards

/**
 * Receives the clicks of a landscape category's action buttons: Add, and Edit (the category's
 * Restore button).
 */
interface ItemActionsListener {
    fun onAddClick()

    fun onEditClick()
}
