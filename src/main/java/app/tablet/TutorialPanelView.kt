package app.tablet

import app.ui4.BaseControl

/**
 * The home screen's tutorial hint panel, shown when the user hides the hud before having learned
 * to bring it back with a swipe down. Hidden until [show]; [hide] puts it away again.
 */
class TutorialPanelView : BaseControl() {

    init {
        name = "tutorial-panel"
        isVisible = false
    }

    val isShown: Boolean
        get() = isVisible

    fun show() {
        if (isVisible) return
        isVisible = true
        invalidate()
    }

    fun hide() {
        if (!isVisible) return
        isVisible = false
    }
}
