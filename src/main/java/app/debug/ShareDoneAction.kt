/*
 * Calls done() on a ShareTask when invoked, unless the task was cancelled.
 */
package app.debug

internal class ShareDoneAction(private val task: ShareHelper.ShareOperation.ShareTask) : Function0<Unit> {
    override fun invoke() {
        if (task.isCancelled) {
            return
        }
        task.done()
    }
}
