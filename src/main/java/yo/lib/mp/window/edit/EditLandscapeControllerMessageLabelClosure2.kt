/*
 * Creates a fresh UiButton named message-label, initialized before it is returned.
 */
package yo.lib.mp.window.edit

import app.ui4.UiButton

internal object EditLandscapeControllerMessageLabelClosure2 : () -> UiButton {
    override fun invoke(): UiButton {
        val label = UiButton()
        label.name = "message-label"
        label.initialize()
        return label
    }
}
