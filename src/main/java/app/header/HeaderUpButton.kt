package app.header

import app.theme.App
import app.ui4.UiButton

/**
 * The header's leading button: "up", one step back. The header shows its icon only while going
 * back makes sense (editing a landscape, or a landscape that asks for an up button); activating
 * it does what the back key does in the window.
 */
class HeaderUpButton(private val app: App) : UiButton() {

    init {
        setConsumesMotion(true)
    }

    override fun onActivated() {
        super.onActivated()
        // The window decides by its mode: the editor steps back, the viewer's navigator goes back.
        app.win.onBackAction()
    }
}
