package app.pritavan

import uistate.DialogRequest

/**
 * Asks the organizer's screen to show, or hide, the dialog that offers to unlock a premium
 * landscape.
 */
class UnlockDialogState(visible: Boolean, @JvmField val landscapeId: String) : DialogRequest(visible) {
    override fun toString(): String = "UnlockDialogState: visible=$visible, landscapeId=$landscapeId"
}
