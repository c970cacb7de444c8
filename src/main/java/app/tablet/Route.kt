package app.tablet

import app.ui4.UiButton

/**
 * The inspector's mode switch, shown under the stacked HUD while the screen shows a moment other
 * than the live one in the time-offset mode 2; it is a round button like the others in the HUD.
 */
class Route : UiButton() {
    init {
        name = "round-button"
        setConsumesMotion(true)
    }

    /** Brings the button's look up to date after it was placed. */
    fun update() {
        invalidate()
    }
}
