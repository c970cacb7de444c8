package app.main

/**
 * Calls [YoWindow.updateLandscape] with false unless the window is disposed.
 */
internal class CloseWindowIfIdleAction(
    private val window: YoWindow,
) : () -> Unit {
    override fun invoke() {
        // A disposed window must not be updated, so the call is skipped.
        if (window.isDisposed) {
            return
        }
        window.updateLandscape(false)
    }
}
