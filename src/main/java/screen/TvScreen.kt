package screen

import app.tablet.PhoneScreen
import app.theme.App
import app.ui4.BaseControl

/**
 * The TV home screen: the phone screen with what the TV fragment moves the remote's focus to, the
 * egg button while one is shown and else the controls.
 */
class TvScreen(view: App) : PhoneScreen(view) {
    /** The egg button, while the screen shows one; null otherwise. */
    var eggButton: BaseControl? = null

    val controls = Controls()

    inner class Controls {
        /** The control that takes the focus when the controls get it: the forecast buttons. */
        val focusTarget: BaseControl
            get() = forecastButtons
    }
}
