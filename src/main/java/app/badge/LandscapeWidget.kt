package app.badge

import app.ui4.BaseControl

/**
 * A small control that sits on the landscape screen (for example a seasonal event badge). The
 * screen adds it, calls [start] on the first attach, validates it and places it by its height.
 * Subclasses lay out their children in [updateLayout] and report their size with [setContentSize].
 */
abstract class LandscapeWidget : BaseControl() {

    /** True while the event this widget stands for is running or about to run. */
    open fun isEventActive(): Boolean = false

    /** Called by the screen once, when the widget is first attached. */
    open fun start() {
    }

    /** Places the children and ends with [setContentSize]; runs on validation. */
    protected abstract fun updateLayout()

    /** Sets the size the widget takes on the screen, as measured by [updateLayout]. */
    protected fun setContentSize(width: Float, height: Float) {
        contentWidth = width
        contentHeight = height
        applySize(width, height, false)
    }

    override fun onValidate() {
        updateLayout()
    }
}
