package app.pritavan

/**
 * Asks the organizer's screen to show, or hide, the dialog that offers to unlock a premium
 * landscape.
 */
class UnlockDialogState(val visible: Boolean, val landscapeId: String) {
    override fun toString(): String = "UnlockDialogState: visible=$visible, landscapeId=$landscapeId"
}
