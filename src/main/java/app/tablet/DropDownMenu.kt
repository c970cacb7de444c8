package app.tablet

import app.ui4.BaseControl
import rs.lib.mp.pixi.PixiEvent

/**
 * The menu that the menu button opens on the stage at the button's place. With [touchDropInside]
 * a touch released inside the menu drops it (removes it from the stage and disposes it).
 */
class DropDownMenu : BaseControl() {
    var touchDropInside = false

    init {
        isInteractive = true
        setConsumesMotion(true)
    }

    override fun handleMotion(event: PixiEvent): Boolean {
        if (touchDropInside && event.isUp && !event.isCancelled) {
            parent?.removeChild(this)
            dispose()
            return true
        }
        return super.handleMotion(event)
    }
}
