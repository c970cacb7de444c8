/*
 * Runs a ConfirmDialog's negative action, if one is set, as a no-argument function.
 */
package yo.weather.ui.mp

import dialog.ConfirmDialog

internal class DialogNegativeAction(private val dialog: ConfirmDialog) : () -> Unit {
    override fun invoke() {
        dialog.negativeAction?.invoke()
    }
}
