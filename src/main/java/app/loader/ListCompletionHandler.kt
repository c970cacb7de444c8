/*
 * Task completion listener: a successful DownloadRootCommentsTask with non-null rootComments feeds
 * them to applyLoadedComments; any other outcome passes null.
 */
package app.loader

import app.comments2.DownloadRootCommentsTask
import rs.lib.mp.task.TaskEvent

internal class ListCompletionHandler(
    private val task: DownloadRootCommentsTask,
    private val viewModel: CommentsViewModel,
) : (TaskEvent) -> Unit {

    override fun invoke(it: TaskEvent) {
        if (task.isSuccess && task.rootComments != null) {
            // checkNotNull narrows the type, since a property read from another object cannot be
            // smart-cast after the null check.
            viewModel.applyLoadedComments(checkNotNull(task.rootComments))
        } else {
            viewModel.applyLoadedComments(null)
        }
    }
}
