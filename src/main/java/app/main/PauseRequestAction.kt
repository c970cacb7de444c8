package app.main

import app.core.Log2

/**
 * Logs and passes the requested pause count to the window.
 */
internal class PauseRequestAction(
    private val count: Int,
    private val window: YoWindow,
) : () -> Unit {
    override fun invoke() {
        Log2.logInfo("requesting pause, count=" + count)
        // The count is forwarded as given, unlike the fixed -1 reset action.
        window.changePauseCount(count)
    }
}
