/*
 * Resets the bar moment's cache, then updates the cursor and refreshes the hours bar.
 */
package app.timebar

internal class ResetAndRefreshTask(val host: TimeBar): () -> Unit {
    override operator fun invoke() {
        host.moment.resetCache()
        host.handleCursorUpdate()
        host.hoursBar.refresh()
    }
}
